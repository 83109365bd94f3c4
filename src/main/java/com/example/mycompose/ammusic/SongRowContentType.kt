package com.example.mycompose.ammusic

/**
 * Content-type provider for a lazy list; every row gets the same null type.
 */
class SongRowContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Looks up the item (keeping the index check) but assigns no content type
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index even though the item is not used.
        items[index]
        return null
    }
}
