package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun boardMap(s: State<Map<*, *>?>) = s.value

private fun boardMessage(s: State<String>) = s.value

@Composable
fun ColumnScope.boardCardContent(board: MutableState<Map<*, *>?>, boardMsg: MutableState<String>) {
    Text("🏆 Weekly Leaderboard", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
    // Reading the state value here subscribes this composable to recompose when the board changes.
    val b = boardMap(board)
    // A null board means no data yet; an empty message means still loading (grey), otherwise the
    // message is shown in red as an error.
    if (b == null) {
        Text(if (boardMessage(boardMsg).isEmpty()) "लोड हो रहा है..." else boardMessage(boardMsg),
            color = if (boardMessage(boardMsg).isEmpty()) Color.Gray else Color(0xFFDC2626))
        return
    }
    // my points
    Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().background(Color(0xFFE6F0FF), RoundedCornerShape(10.dp)).padding(10.dp)) {
        // A missing or non-numeric myPoints shows 0, and fractional values are truncated by
        // toLong.
        Text(
            "आपके इस सप्ताह के Points: ${(b["myPoints"] as? Number)?.toLong() ?: 0}",
            color = topA, fontWeight = FontWeight.Bold
        )
    }
    Text("सार्वजनिक योग्य Top 3 · कम से कम 200 Points", color = Color.Gray, fontSize = 12.sp)
    RankList(b["current"])
    // previous week
    Text("पिछले सप्ताह के Top 3 (" + (b["previousWeek"]) + ")", modifier = Modifier.padding(top = 10.dp),
        color = ink, fontWeight = FontWeight.Bold)
    RankList(b["previous"])
}

@Composable
private fun RankList(v: Any?) {
    // A non-list value yields an empty list, and entries that are not maps are silently dropped.
    val list = (v as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: emptyList()
    if (list.isEmpty()) Text("अभी कोई योग्य विजेता नहीं", color = Color.Gray, modifier = Modifier.padding(vertical = 4.dp))
    list.forEach { w ->
        val r = (w["rank"] as? Number)?.toInt()
        // Any rank other than 1 or 2, including a missing one, gets the bronze medal.
        val medal = when (r) { 1 -> "🥇"; 2 -> "🥈"; else -> "🥉" }
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("$medal ${w["name"]}", color = ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("${w["phoneMasked"]}  ", color = Color.Gray, fontSize = 12.sp)
            Text("${(w["points"] as? Number)?.toLong() ?: 0} Points", color = topA, fontWeight = FontWeight.Black)
        }
    }
}
