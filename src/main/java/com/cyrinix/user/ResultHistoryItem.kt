/*
 * Draws one entry of a lazy result-history list as a card. The entry's label sits on the left, and
 * the String that resultHistoryResult computes from the type, rows and label sits on the right.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ResultHistoryItem(private val items: List<String>, private val type: String, private val rows: List<Map<*, *>>) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // index must lie in 0 until items.size, or this lookup throws.
        val i = items[index]
        // padding comes after background and border in the chain, so the 14dp inset falls inside
        // the rounded white card.
        Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).border(1.dp, Color(0xFFE2E5F0), RoundedCornerShape(12.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all the width the result text leaves free, which pushes
            // the result to the row's end.
            Text(i, Modifier.weight(1f), color = ink, fontWeight = FontWeight.Bold)
            val result = resultHistoryResult(type, rows, i)
            Text(result, fontSize = 17.sp, fontWeight = FontWeight.Black, color = Color(0xFF0B1E4F))
        }
    }
}
