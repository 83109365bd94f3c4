/*
 * Cancel button for the import dialog. It closes the dialog by setting showImportDialog to false,
 * and is disabled while isImporting is true.
 */
package com.example.mycompose.ammusic

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ImportCancelButton (
    private val showImportDialog: MutableState<Boolean>,
    private val isImporting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {

        // remember 用来缓存一些逻辑，因为 Composable 函数每次重组都会被重复执行，不用 remember 的话，这些函数内容会：每次都重新创建、重新计算浪费性能、可能导致重复触发
        val onCancel: () -> Unit = remember {
            { showImportDialog.value = false }
        }

        // isImporting is read on each recomposition, so the button enables again once the import
        // ends.
        TextButton(
            onClick = onCancel,
            enabled = !isImporting.value,
            content = {
                Text("取消")
            }
        )
    }
}
