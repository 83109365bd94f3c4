/*
 * Gives a list key from an index and the item at that index.
 */
package com.example.mycompose.ammusic

class SongRowKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
