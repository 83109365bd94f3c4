/*
 * Stores the music app's settings, favorites, downloads, imported playlists, play history, last
 * playback state and equalizer settings in one private SharedPreferences file. Flags and integers
 * are written directly and read back with fixed defaults. Lists and objects are turned into JSON
 * by the shared Gson instance and parsed back, with an empty list, null or a default object
 * returned when the key is missing or the JSON cannot be parsed. The add and remove helpers load
 * the whole stored list, change it in memory and write all of it back. Every write uses apply(),
 * so memory is updated at once and disk later.
 */
package com.example.mycompose.ammusic

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object DataManager {
    /**
     * Every key below lives in this one preferences file. Changing a key string leaves older
     * stored values unread, and the getters then return their defaults.
     */
    private const val PREF_NAME = "am_music_data"
    private const val KEY_FAVS = "favorite_songs"
    private const val KEY_DOWNLOADS = "downloaded_songs"
    private const val KEY_IMPORTED_PLAYLISTS = "imported_playlists_list_v2"
    private const val KEY_HISTORY = "history_songs_v2"
    private const val KEY_AUTO_CLEAR = "auto_clear_history"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_DYNAMIC_COLOR = "dynamic_color"
    private const val KEY_HAPTIC = "haptic_enabled"
    private const val KEY_LYRIC_ALIGN = "lyric_align"
    private const val KEY_LYRICS_BLUR_ENABLED = "lyrics_blur_enabled"
    private const val KEY_PLAYER_CUSTOM_BACKGROUND_ENABLED = "player_custom_background_enabled"
    private const val KEY_PLAYER_MONET_BUTTONS_ENABLED = "player_monet_buttons_enabled"
    private const val KEY_PLAYER_CUSTOM_BACKGROUND_URI = "player_custom_background_uri"
    private const val KEY_PLAYER_CUSTOM_BACKGROUND_BLUR_ENABLED = "player_custom_background_blur_enabled"
    private const val KEY_LAST_SONG = "last_playing_song"
    private const val KEY_LAST_PLAYLIST = "last_playing_playlist"
    private const val KEY_IS_LOCAL_PLAYLIST = "is_local_playlist"
    private const val KEY_REPEAT_MODE = "player_repeat_mode"
    private const val KEY_AUTO_UPDATE = "auto_check_update"
    private const val KEY_DISMISSED_NOTICE_DATE = "dismissed_notice_date"
    private const val KEY_EQ_SETTINGS = "eq_settings_v1"

    /**
     * Shared by every JSON read and write here. List reads pass a TypeToken type because a plain
     * List class would lose the element type.
     */
    val gson = Gson()

    /**
     * Returns true when the flag has never been set, so blur starts on.
     */
    fun isLyricsBlurEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LYRICS_BLUR_ENABLED, true)
    }
    fun setLyricsBlurEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LYRICS_BLUR_ENABLED, enabled).apply()
    }

    fun isPlayerCustomBackgroundEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PLAYER_CUSTOM_BACKGROUND_ENABLED, true)
    }
    fun setPlayerCustomBackgroundEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PLAYER_CUSTOM_BACKGROUND_ENABLED, enabled).apply()
    }

    fun isPlayerMonetButtonsEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PLAYER_MONET_BUTTONS_ENABLED, true)
    }
    fun setPlayerMonetButtonsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PLAYER_MONET_BUTTONS_ENABLED, enabled).apply()
    }

    /**
     * Returns null when nothing is stored. The setter removes the key on null, so a stored null
     * comes back as null.
     */
    fun getPlayerCustomBackgroundUri(context: Context): String? {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PLAYER_CUSTOM_BACKGROUND_URI, null)
    }
    fun setPlayerCustomBackgroundUri(context: Context, uri: String?) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().apply {
            // A null URI deletes the key instead of storing a null string, which lets the getter
            // fall back to its null default.
            if (uri == null) remove(KEY_PLAYER_CUSTOM_BACKGROUND_URI) else putString(KEY_PLAYER_CUSTOM_BACKGROUND_URI, uri)
            apply()
        }
    }

    /**
     * Unlike the other player toggles, this one defaults to false.
     */
    fun isPlayerCustomBackgroundBlurEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PLAYER_CUSTOM_BACKGROUND_BLUR_ENABLED, false)
    }
    fun setPlayerCustomBackgroundBlurEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PLAYER_CUSTOM_BACKGROUND_BLUR_ENABLED, enabled).apply()
    }

    /**
     * The date string is stored exactly as given. It is not parsed or compared here.
     */
    fun setNoticeDismissed(context: Context, date: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DISMISSED_NOTICE_DATE, date).apply()
    }
    fun getDismissedNoticeDate(context: Context): String? {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_DISMISSED_NOTICE_DATE, null)
    }

    fun isAutoUpdateEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_UPDATE, true)
    }
    fun setAutoUpdateEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_UPDATE, enabled).apply()
    }

    // 收藏逻辑
    fun saveFavorites(context: Context, list: List<SongItem>) {
        // Replaces the whole stored favorites list. An empty list is written as an empty JSON
        // array, not removed.
        val json = gson.toJson(list)
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_FAVS, json).apply()
    }
    fun getFavorites(context: Context): List<SongItem> {
        val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_FAVS, null) ?: return emptyList()
        // The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson builds
        // SongItem elements rather than generic maps.
        val type = object : TypeToken<List<SongItem>>() {}.type
        // Corrupt JSON is swallowed and reported as an empty list, the same as a missing key.
        return try { gson.fromJson(json, type) } catch (e: Exception) { emptyList() }
    }

    // 导入歌单管理
    fun saveImportedPlaylists(context: Context, playlists: List<ImportedPlaylist>) {
        val json = gson.toJson(playlists)
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_IMPORTED_PLAYLISTS, json).apply()
    }

    fun getImportedPlaylists(context: Context): List<ImportedPlaylist> {
        val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_IMPORTED_PLAYLISTS, null) ?: return emptyList()
        val type = object : TypeToken<List<ImportedPlaylist>>() {}.type
        return try { gson.fromJson(json, type) } catch (e: Exception) { emptyList() }
    }

    fun addImportedPlaylist(context: Context, newPlaylist: ImportedPlaylist) {
        val current = getImportedPlaylists(context).toMutableList()
        // Dropping any entry with the same id first means re-importing replaces the old copy.
        // Adding B' to [A, B, C], where B' has B's id, gives [B', A, C].
        current.removeAll { it.id == newPlaylist.id }
        current.add(0, newPlaylist)
        saveImportedPlaylists(context, current)
    }

    fun removeImportedPlaylist(context: Context, playlistId: String) {
        val current = getImportedPlaylists(context).toMutableList()
        // An unknown id leaves the list unchanged, but the list is still written back.
        current.removeAll { it.id == playlistId }
        saveImportedPlaylists(context, current)
    }

    // 下载逻辑
    fun saveDownloads(context: Context, list: List<SongItem>) {
        val json = gson.toJson(list)
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DOWNLOADS, json).apply()
    }
    fun getDownloads(context: Context): List<SongItem> {
        val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_DOWNLOADS, null) ?: return emptyList()
        val type = object : TypeToken<List<SongItem>>() {}.type
        return try { gson.fromJson(json, type) } catch (e: Exception) { emptyList() }
    }
    fun addDownload(context: Context, song: SongItem) {
        val current = getDownloads(context).toMutableList()
        // Unlike imported playlists, an existing id keeps its old entry and position, and nothing
        // is written. Adding B to [A, B] leaves [A, B].
        if (!current.any { it.id == song.id }) {
            current.add(0, song)
            saveDownloads(context, current)
        }
    }
    fun removeDownload(context: Context, songId: Long) {
        val current = getDownloads(context).toMutableList()
        // Matches every entry with this id. An id that is not present rewrites the same list.
        current.removeAll { it.id == songId }
        saveDownloads(context, current)
    }

    /**
     * Returns the stored entries with their timestamps. The public readers strip these down to
     * songs.
     */
    private fun getHistoryRaw(context: Context): List<HistoryItem> {
        val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_HISTORY, null) ?: return emptyList()
        val type = object : TypeToken<List<HistoryItem>>() {}.type
        return try { gson.fromJson(json, type) } catch (e: Exception) { emptyList() }
    }

    // 设置逻辑
    fun isAutoClearEnabled(context: Context): Boolean = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_CLEAR, true)
    /**
     * Auto-clear defaults to true, so history is pruned after thirty days unless turned off.
     */
    fun setAutoClearEnabled(context: Context, enabled: Boolean) { context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_CLEAR, enabled).apply() }
    /**
     * Removing the key makes later history reads return an empty list.
     */
    fun clearHistory(context: Context) { context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_HISTORY).apply() }

    // 保持已有歌曲的原始时间戳
    fun saveHistory(context: Context, list: List<SongItem>) {
        // Reading the old history first lets songs that are already present keep their first
        // timestamp.
        val oldHistory = getHistoryRaw(context)
        val timestampMap = oldHistory.associate { it.song.id to it.timestamp }
        // The result follows the order of the given list, and songs missing from it are dropped.
        // With old entries {1: t1} and the list [2, 1], the result is [(2, now), (1, t1)].
        val newHistory = list.map { song ->
            HistoryItem(song, timestampMap[song.id] ?: System.currentTimeMillis())
        }
        val json = gson.toJson(newHistory)
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_HISTORY, json).apply()
    }

    fun getHistorySongs(context: Context): List<SongItem> {
        val raw = getHistoryRaw(context)
        // With auto-clear off, every stored entry is returned, however old.
        if (!isAutoClearEnabled(context)) return raw.map { it.song }
        val now = System.currentTimeMillis()
        // This is 30 × 86,400,000 = 2,592,000,000 ms. The 30L literal keeps the product in Long,
        // because the result is above the Int maximum of about 2.147 billion.
        val thirtyDaysMs = 30L * 24 * 60 * 60 * 1000
        val validHistory = raw.filter { (now - it.timestamp) < thirtyDaysMs }
        // The pruned list is written back only when something expired, so this read can change
        // what is stored.
        if (validHistory.size != raw.size) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_HISTORY, gson.toJson(validHistory)).apply()
        }
        return validHistory.map { it.song }
    }

    fun addToHistory(context: Context, song: SongItem) {
        val current = getHistoryRaw(context).toMutableList()
        // Removing the earlier entry for the song before inserting it at the front moves a
        // replayed song to the top with a fresh timestamp.
        current.removeAll { it.song.id == song.id }
        current.add(0, HistoryItem(song, System.currentTimeMillis()))
        // Pruning runs on add as well. The new entry always survives because its age is about
        // zero.
        val finalHistory = if (isAutoClearEnabled(context)) {
            val now = System.currentTimeMillis()
            val thirtyDaysMs = 30L * 24 * 60 * 60 * 1000
            current.filter { (now - it.timestamp) < thirtyDaysMs }
        } else current
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_HISTORY, gson.toJson(finalHistory)).apply()
    }

    /**
     * Theme mode defaults to 0 when unset.
     */
    fun getThemeMode(context: Context): Int = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_THEME_MODE, 0)
    fun setThemeMode(context: Context, mode: Int) { context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_THEME_MODE, mode).apply() }
    fun isDynamicColor(context: Context): Boolean = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DYNAMIC_COLOR, true)
    fun setDynamicColor(context: Context, enabled: Boolean) { context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DYNAMIC_COLOR, enabled).apply() }
    fun isHapticEnabled(context: Context): Boolean = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAPTIC, true)
    fun setHapticEnabled(context: Context, enabled: Boolean) { context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_HAPTIC, enabled).apply() }
    /**
     * Lyric alignment defaults to 0 when unset.
     */
    fun getLyricAlign(context: Context): Int = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_LYRIC_ALIGN, 0)
    fun setLyricAlign(context: Context, align: Int) { context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_LYRIC_ALIGN, align).apply() }

    // --- 播放状态持久化 ---
    fun saveLastState(context: Context, song: SongItem?, playlist: List<SongItem>, isLocal: Boolean) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            // A null song leaves the previously stored last song in place, while the playlist and
            // flag are always overwritten. getLastSong can therefore return a song that is not in
            // the stored playlist.
            if (song != null) putString(KEY_LAST_SONG, gson.toJson(song))
            // An empty playlist is stored as an empty JSON array, so getLastPlaylist returns an
            // empty list.
            putString(KEY_LAST_PLAYLIST, gson.toJson(playlist))
            putBoolean(KEY_IS_LOCAL_PLAYLIST, isLocal)
            apply()
        }
    }

    fun getLastSong(context: Context): SongItem? {
        val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_SONG, null) ?: return null
        // A single object needs no TypeToken, so the class literal is enough. Unparsable JSON
        // gives null.
        return try { gson.fromJson(json, SongItem::class.java) } catch (e: Exception) { null }
    }

    fun getLastPlaylist(context: Context): List<SongItem> {
        val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_PLAYLIST, null) ?: return emptyList()
        val type = object : TypeToken<List<SongItem>>() {}.type
        return try { gson.fromJson(json, type) } catch (e: Exception) { emptyList() }
    }

    /**
     * Defaults to false when no state has been saved.
     */
    fun getIsLocalPlaylist(context: Context): Boolean = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_LOCAL_PLAYLIST, false)

    fun saveRepeatMode(context: Context, mode: Int) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_REPEAT_MODE, mode).apply()
    }

    fun getRepeatMode(context: Context): Int {
        // Repeat mode defaults to 0 when unset.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_REPEAT_MODE, 0)
    }

    fun saveEqSettings(context: Context, settings: EqSettings) {
        val json = gson.toJson(settings)
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_EQ_SETTINGS, json).apply()
    }

    fun getEqSettings(context: Context): EqSettings {
        val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_EQ_SETTINGS, null)
        // A missing key and unparsable JSON both give a default-constructed EqSettings, so callers
        // always get a usable object.
        return try { if (json != null) gson.fromJson(json, EqSettings::class.java) else EqSettings() } catch (e: Exception) { EqSettings() }
    }
}
