/*
 * Captures List<LyricLine> as a runtime type for Gson deserialisation.
 */
package com.example.mycompose.ammusic

import com.google.gson.reflect.TypeToken

class LyricLineListType internal constructor() : TypeToken<List<LyricLine>>()
