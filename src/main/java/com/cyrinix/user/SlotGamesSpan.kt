package com.cyrinix.user

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index.
internal class SlotGamesSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged, so the span function can read the line's span limits;
     * the index must be within items.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}
