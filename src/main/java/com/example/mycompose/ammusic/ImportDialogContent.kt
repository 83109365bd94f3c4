/*
 * Renders the body of the import dialog from two shared states. Every edit goes straight into
 * urlInput as raw text, and no parsing happens here; turning the text into an id waits until the
 * import runs. While isImporting is true, the field is locked and a progress row is added below
 * it.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 导入对话框的内容：提示文字、链接输入框，导入中时显示进度
internal class ImportDialogContent(
    private val urlInput: MutableState<String>,
    private val isImporting: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, a holder of this class is called like a composable function.
     */
    @Composable
    operator fun invoke() {

        // Remembered so the field gets the same lambda instance on every recomposition. Every
        // keystroke is written into urlInput unfiltered.
        val onUrlChange = remember {
            { s: String -> urlInput.value = s }
        }
        // Stacks the hint, the field and, while importing, the progress row from top to bottom,
        // aligned to the start edge.
        Column( //布局容器
            modifier = Modifier,
            verticalArrangement = Arrangement.Top, //元素在垂直方向的排列方式
            horizontalAlignment = Alignment.Start, //元素水平方向的位置
            content = {
                Text(
                    text = "请在下方输入歌单分享链接或 ID：",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    placeholder = {
                        Text("歌单链接或 ID")
                    },
                    value = urlInput.value,
                    onValueChange = onUrlChange,
                    singleLine = true,
                    // 可用 = 没在导入 -> 可以输入 / 不可用 = 正在导入 -> UI 禁用
                    enabled = !isImporting.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                )

                //根据 isImporting 决定是否构建正在导入的Spacer
                if (isImporting.value) {
                    // This gap exists only together with the progress row, so the dialog grows
                    // when an import starts and shrinks back when it ends.
                    Spacer(Modifier.height(16.dp))

                    //水平排列布局
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ){
                        // No progress value is given, so the indicator spins indeterminately at 24
                        // dp with a 2 dp stroke.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp
                        )
                        // The Row's CenterVertically alignment centres the text against the
                        // spinner.
                        Spacer(Modifier.width(12.dp))
                        Text("正在获取歌单信息...", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        )
    }
}
