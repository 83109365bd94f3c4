/*
 * Bundles an untyped, nullable info map with an optional URL list.
 */
package com.example.mycompose.ammusic

data class MvData(
    val info: Map<String, Any?>?,
    val urls: List<MvUrlInfo>?
)
