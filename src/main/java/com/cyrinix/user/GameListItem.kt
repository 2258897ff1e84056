/*
 * Renders one string from a list as a clickable grid card: a white rounded row with a thin blue
 * left strip and the text centred. Tapping the card reports that string to a callback. The grid
 * passes in an index, which picks the string from the list the instance holds.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class GameListItem(private val items: List<String>,
                           private val onGame: (String) -> Unit
) {
    @Composable
    operator fun invoke (scope: LazyGridItemScope, i: Int) { // Items - CARDS
        // The index must lie within items; the same string is both shown and passed to onGame.
        val s = items[i]
        Row(
            modifier = Modifier.heightIn(min = 145.dp).background(Color.White, RoundedCornerShape(18.dp))
                .border(1.5.dp, Color(0xFFE2E5F0), RoundedCornerShape(18.dp)).clickable(onClick = {
                    onGame(s)
                })
        ) {
            // Left accent strip: only its left corners are rounded, so it follows the card's 18 dp
            // outline.
            Box(modifier = Modifier.width(6.dp).heightIn(min = 145.dp)
                .background(
                    Color(0xFF1D5FD1),
                    RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp)
                )
            )
            // Weight 1 lets the text box take all the width left after the 6 dp strip.
            Box(
                modifier = Modifier.weight(1f).heightIn(min = 145.dp).padding(8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    s,
                    textAlign = TextAlign.Center,
                    fontSize = 18.sp,
                    color = ink,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}
