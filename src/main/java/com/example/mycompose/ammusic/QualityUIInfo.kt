/*
 * Holds an integer id and three text fields, compared by value as a data class.
 */
package com.example.mycompose.ammusic

data class QualityUIInfo(val id: Int, val title: String, val tag: String, val desc: String)
