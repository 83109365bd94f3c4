package com.example.mycompose.ammusic

import kotlin.comparisons.compareValues

// Orders MV urls by ascending file size.
class MvUrlSizeComparator : Comparator<MvUrlInfo> {
    override fun compare(a: MvUrlInfo, b: MvUrlInfo): Int {
        // Equal sizes compare as 0, so a stable sort keeps their order.
        return compareValues(a.fileSize, b.fileSize)
    }
}
