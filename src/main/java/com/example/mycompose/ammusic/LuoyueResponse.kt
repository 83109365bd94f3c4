/*
 * Generic envelope pairing a status code and message with a typed payload.
 */
package com.example.mycompose.ammusic

data class LuoyueResponse<T>(
    val code: Int,
    val message: String,
    val data: T
)
