/*
 * Wraps content in a pull-to-refresh container and passes a counter down through a composition
 * local. The counter rises by one on each pull, so content can key its reloads on it. The spinner
 * is cleared by a fixed delay, not by the content finishing its reload.
 */
package com.cyrinix.user

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Readers with no PullRefreshRoot above them get 0, the same value the root provides before its
 * first pull.
 */
internal val LocalRefresh = compositionLocalOf { 0 }

/** Pull-to-refresh root: each pull bumps [LocalRefresh] so the content below can reload. */
@Composable
fun PullRefreshRoot(content: @Composable () -> Unit) {
    var count by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            count += 1 // bump the refresh counter seen by the content below
            scope.launch {
                // The spinner always stops after 900 ms, however long the content takes to reload.
                delay(900)
                refreshing = false
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            CompositionLocalProvider(LocalRefresh provides count) { content() }
        }
    }
}
