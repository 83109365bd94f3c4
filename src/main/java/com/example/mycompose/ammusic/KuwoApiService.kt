/*
 * Retrofit GET calls that take the full request URL per call, returning parsed responses.
 */
package com.example.mycompose.ammusic

import retrofit2.http.GET
import retrofit2.http.Url

interface KuwoApiService {
    @GET
    suspend fun getKuwoSongUrl(@Url url: String): KuwoUrlResponse

    @GET
    suspend fun searchKuwoSongs(@Url url: String): KuwoSearchResponse
}
