/*
 * Keeps three fixed composable lambdas as shared values: a bold light-blue title that takes no
 * receiver, and two plain text labels whose RowScope receiver lets them be passed wherever a
 * row-scoped content slot is expected.
 */
package com.cyrinix.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

object `ComposableSingletons$FundsKt` {
    internal val withdrawalClosedTitle: @Composable () -> Unit = {
        Text(text = "\uD83D\uDD52  Withdrawal Currently Closed",
            color = Color(0xFF93C5FD),
            fontWeight = FontWeight.Bold)
    }
    internal val okGotItLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK, Got It")
    }
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
}
