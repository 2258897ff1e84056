/*
 * Draws one lazy-list row: the entry of items at index i, two pills whose taps pass that entry to
 * onPick, then a 1dp divider underneath.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// One market row with "Jodi" and "Panel" buttons; onPick gets true for Jodi and false for Panel.
class ChartMarketItemContent(
    private val items: List<String>,
    private val onPick: (String, Boolean) -> Unit,
) {

    /**
     * i must lie in 0 until items.size, or items[i] throws IndexOutOfBoundsException, so the
     * caller's item count must match items.
     */
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val t = items[i]

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all width the pills leave, pushing both pills to the row's
            // right end despite Arrangement.Start; long names shrink rather than the pills.
            Text(
                t,
                modifier = Modifier.weight(1f),
                color = ink,
                fontWeight = FontWeight.Bold
            )

            Pill("Jodi") {
                onPick(t, true)
            }

            // The fixed 8dp gap keeps the two tap targets apart.
            Spacer(Modifier.width(8.dp))

            Pill("Panel") {
                onPick(t, false)
            }
        }

        // Divider below the row
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(0xFFEEF0F6))
        )
    }
}
