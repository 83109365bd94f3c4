package com.example.mycompose.ammusic

import kotlin.comparisons.compareValues

// Orders MV urls by ascending file size.
class MvUrlSizeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Casts to MvUrlInfo, so non-MvUrlInfo elements throw ClassCastException.
        return compareValues((a as MvUrlInfo).fileSize, (b as MvUrlInfo).fileSize)
    }
}
