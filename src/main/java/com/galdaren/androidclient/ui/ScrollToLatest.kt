/*
 * Animates a lazy list to its last item when invoked as a suspending block.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToLatest(private val scroll: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty list gives -1, which is clamped to 0.
        scroll.animateScrollToItem((scroll.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
    }
}
