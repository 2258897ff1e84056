/*
 * Draws one cell of a lazy grid for a slot game by looking up a badge and name pair by its index.
 * The badge sits in a gradient circle with the name beneath it, and a tap on the cell passes the
 * name to onGame. The list and the callback are held as fields so that invoke can be called for
 * each index.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid cell for one slot game: a round badge above the game's name.
internal class SlotGamesItem(
    private val items: List<Pair<String, String>>,
    private val onGame: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the lookup throws
        // IndexOutOfBoundsException. The first value is shown only as the badge text, and the
        // second is both shown and reported.
        val (badge, name) = items[index]
        // Because clickable comes before padding, the tap area covers the whole rounded cell,
        // including its 10 dp inset.
        Column(
            modifier = Modifier
                .heightIn(min = 145.dp)
                .background(
                    Brush.linearGradient(listOf(Color(0xFFE6F0FF), Color(0xFFFFFFFF), Color(0xFFF5F3FF))),
                    RoundedCornerShape(18.dp)
                )
                .border(1.5.dp, Color(0xFFE2E5F0), RoundedCornerShape(18.dp))
                .clickable { onGame(name) }
                .padding(10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The border comes before the background in the chain, so the 4 dp ring is painted
            // over the gradient's edge inside the same 58 dp circle.
            Box(
                Modifier.size(58.dp).border(4.dp, Color(0xFF93C5FD), CircleShape)
                    .background(Brush.linearGradient(listOf(Color(0xFF153A86), Color(0xFF3B82F6))), CircleShape),
                contentAlignment = Alignment.Center
            ) { Text(badge, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black) }
            Text(name, color = Color(0xFF0B1E4F), fontSize = 17.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 10.dp))
        }
    }
}
