/*
 * Renders one entry of a funds history list as a white rounded card, reading loosely typed fields
 * from the map at the given index. The deposits flag is fixed per instance and picks both the
 * title and whether the second line shows utr or upi. The status text picks a green, red or amber
 * colour, and points and createdAt fall back to 0 when missing or non-numeric.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

class FundsHistoryItem(private val items: List<Map<String, Any?>>, private val deposits: Boolean) {
    @Composable
    fun ShowItem(i: Int) {
        // i must be a valid index into items, or this throws instead of drawing a card.
        val m = items[i]
        val status = m["status"]?.toString() ?: ""
        // Locale.ROOT makes "paid" and "Paid" both map to green on any device locale; an empty or
        // unlisted status such as "PENDING" gets amber.
        val statusColor = when (status.uppercase(Locale.ROOT)) {
            "ACCEPTED", "SUCCESS", "DONE", "PAID", "COMPLETED", "APPROVED" -> Color(0xFF16A34A)
            "REJECTED", "FAILED" -> Color(0xFFDC2626)
            else -> Color(0xFFD97706)
        }
        Column(
            Modifier.fillMaxWidth()
                .background(Color.White, RoundedCornerShape(14.dp))
                .border(1.dp, Color(0xFFE2E5F0), RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // weight(1f) gives the title the leftover width, which pushes the points text to
                // the right edge.
                Text(if (deposits) "Deposit Request" else "Withdrawal Request", color = ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Any Number is truncated to Long, so 12.7 shows "12 points"; a String "12" is not
                // a Number and shows 0.
                Text("${(m["points"] as? Number)?.toLong() ?: 0L} points", color = topA, fontWeight = FontWeight.Bold)
            }
            // A missing utr or upi key leaves the text empty after the label.
            Text(if (deposits) "Transaction ID: ${m["utr"] ?: ""}" else "UPI: ${m["upi"] ?: ""}", color = Color(0xFF4B5563), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            Text("Status: $status", color = statusColor, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // A missing or non-numeric createdAt is passed to whenText as 0.
            Text(whenText((m["createdAt"] as? Number)?.toLong() ?: 0L), color = Color.Gray, fontSize = 12.sp)
        }
    }
}
