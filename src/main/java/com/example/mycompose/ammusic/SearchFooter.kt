/*
 * Draws the footer item of the search results. It shows a load-more button when more pages may
 * exist and enough results are shown for the current source, and an end-of-list note otherwise.
 * Tapping the button launches a LoadMoreSearchTask on the given scope and passes it the shared
 * paging, query, source, list and loading states.
 */
package com.example.mycompose.ammusic

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 搜索结果加载更多按钮
 *
 * Compose 实现细节：作为列表的 item 内容，只负责渲染按钮或底线提示。
 */
internal class SearchFooter(
    private val displayList: List<SongItem>,
    private val scope: CoroutineScope,
    private val searchPage: MutableIntState,
    private val currentSource: MutableState<MusicSource>,
    private val apiRepo: ApiRepository,
    private val searchQuery: MutableState<String>,
    private val hasMoreSearch: MutableState<Boolean>,
    private val context: Context,
    private val isLoadingMoreSearch: MutableState<Boolean>,
    private val songList: MutableState<List<SongItem>>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        when {
            // The result count must reach a threshold that depends on the source: 10 for NETEASE
            // and 50 for TENCENT. KUWO's Int.MAX_VALUE is not reached by a real list, so KUWO
            // always gets the end note. For example, 30 TENCENT results with hasMoreSearch true
            // still show the end note.
            hasMoreSearch.value && displayList.size >= when (currentSource.value) {
                MusicSource.NETEASE -> 10; MusicSource.KUWO -> Int.MAX_VALUE; MusicSource.TENCENT -> 50
            } -> {
                LoadMoreButton(
                    isLoading = isLoadingMoreSearch.value,
                    onClick = remember(scope, searchPage, currentSource, apiRepo, searchQuery, hasMoreSearch, context) { {
                    scope.launch(
                        block = LoadMoreSearchTask(
                            context = context,
                            isLoadingMoreSearch = isLoadingMoreSearch,
                            searchPage = searchPage,
                            currentSource = currentSource,
                            apiRepo = apiRepo,
                            searchQuery = searchQuery,
                            songList = songList,
                            hasMoreSearch = hasMoreSearch
                        )
                    )
                } }
                )
            }
            else -> Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                // Shown whenever the condition above fails, including whenever hasMoreSearch is
                // false.
                Text(text = "我也是有底线的", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
