/*
 * Keeps fixed composable lambdas as shared values for a guessing list: two LazyItemScope items
 * that render BoardCard and RulesCard, an empty-list message, a centered loading spinner, and a
 * ColumnScope block with the rules text. None of them capture changing state, so one instance of
 * each can be reused on every recomposition.
 */
package com.cyrinix.user

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$GuessingKt` {
    internal val boardItem: @Composable LazyItemScope.() -> Unit = {
        BoardCard()
    }
    internal val rulesItem: @Composable LazyItemScope.() -> Unit = {
        RulesCard()
    }
    /**
     * Draws the heading, then one Text per rule line in list order, each padded 6 dp below the one
     * before. To add a rule, add a string to the list. The point values are display text only and
     * are not used in any calculation here.
     */
    internal val rulesContent: @Composable ColumnScope.() -> Unit = {
        Text(text = "\uD83D\uDCDC SG700 Guessing Rules", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
        listOf("सही Single Digit: +5 Guessing Points",
               "सही Jodi: +10 Guessing Points",
               "सही Pana: +15 Guessing Points",
               "\uD83C\uDFC6 Weekly Top 3 में आने के लिए कम से कम 200 Guessing Points जरूरी हैं।",
               "\uD83E\uDD47 First: 600 Wallet Points",
               "\uD83E\uDD48 Second: 400 Wallet Points",
               "\uD83E\uDD49 Third: 300 Wallet Points",
               "हर सोमवार 00:00 IST नया सप्ताह शुरू होगा। सभी यूजर अपने Guessing Points देख सकते हैं।",
               "Wallet Bonus केवल Admin मैन्युअली जो\u0921\u093Cेगा। अपने आप Wallet में कुछ नहीं जु\u0921\u093Cेगा।").forEach { line ->
            Text(text = line, color = Color(0xFF374151), modifier = Modifier.padding(top = 6.dp))
        }
    }
    internal val noPostsItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = "अभी कोई पोस्ट नहीं",
            color = Color.Gray,
            modifier = Modifier.padding(all = 20.dp))
    }
    /**
     * Fills the item's width with 30 dp padding, so the spinner sits centered across the list.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(all = 30.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = topA)
        }
    }
}
