package com.example.mycompose.ammusic

/**
 * Content type of a download row: every row has the same layout, so none is given.
 */
internal class DownloadRowContentType(
    private val items: List<SongItem>
) : (Int) -> Any? {
    /**
     * Returning null for every index puts all rows in one content type, so any row can reuse
     * another's layout.
     */
    override fun invoke(index: Int): Any? {
        // Indexing keeps the range check of the list even though the item is not used.
        items[index]
        return null
    }
}
