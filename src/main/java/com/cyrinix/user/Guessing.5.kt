package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows one part of the file-level code that draws a post card. This part holds the
// card's content: the author row, the market label, the digit, jodi and pana rows, the text,
// the emoji reaction row, the comment list and the reply field with its send button.
// Members used here but declared elsewhere in the file:
//   private val EMOJI: List<Pair<String, String>>
//   private fun istText(ms: Long): String
//   private fun postCardEmojiClick(scope: CoroutineScope, onChanged: () -> Unit, phone: String, emojiKey: String)
//   private fun postCardSubmitClick(scope: CoroutineScope, textState: MutableState<String>, statusState: MutableState<String>, phone: String, onChanged: () -> Unit)
// The colors ink and topA come from PlayScreens.kt.
@Suppress("UNCHECKED_CAST")
@Composable
fun PostCard(post: Map<String, Any?>, phone: String, token: String, roleS: String, onChanged: () -> Unit) {
    // The text is kept as a MutableState, not only a delegate, so postCardSubmitClick can read and
    // reset the field from its coroutine.
    val textState = remember { mutableStateOf("") }
    var text by textState
    val statusState = remember { mutableStateOf("") }
    val status by statusState
    val scope = rememberCoroutineScope()
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(post["name"].toString(), fontWeight = FontWeight.Bold, color = ink)
                Text("  " + post["phoneMasked"], fontSize = 12.sp, color = Color.Gray)
            }
            // A missing or non-numeric createdAt falls back to 0 ms.
            Text(istText((post["createdAt"] as? Number)?.toLong() ?: 0L), fontSize = 11.sp, color = Color.Gray)
            if (post["market"].toString().isNotEmpty()) Box(Modifier.padding(top = 6.dp).background(Color(0xFFE6F0FF), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp)) {
                Text(post["market"].toString(), fontWeight = FontWeight.Black, color = topA)
            }
            // DIGIT row, JODI row, PANA row - each on their own line with label
            listOf("DIGIT" to (post["digits"] as? List<*>), "JODI" to (post["jodis"] as? List<*>), "PANA" to (post["panas"] as? List<*>)).forEach { (label, listVal) ->
                val items = listVal?.map { it.toString() } ?: emptyList()
                // A row is drawn only for a non-empty list. Items are joined with underscores, so
                // [1, 2, 3] shows as "1_2_3".
                if (items.isNotEmpty()) {
                    Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        // The fixed 56dp label width lines up the values of the DIGIT, JODI and
                        // PANA rows.
                        Text(label, modifier = Modifier.width(56.dp), fontWeight = FontWeight.Black, color = Color(0xFF0B1E4F))
                        Text(items.joinToString("_"), fontWeight = FontWeight.Bold, color = ink)
                    }
                }
            }
            if (post["text"].toString().isNotBlank()) Text(post["text"].toString(), modifier = Modifier.padding(top = 6.dp), color = ink)
            val counts = post["counts"] as? Map<String, Any?>
            Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                EMOJI.forEach { (ek, emoji) ->
                    val isMine = post["mine"] == ek
                    Box(modifier = Modifier.background(if (isMine) Color(0xFFBFDBFE) else Color(0xFFF3F4F6), RoundedCornerShape(16.dp)).clickable {
                        postCardEmojiClick(scope, onChanged, phone, ek)
                    }.padding(horizontal = 7.dp, vertical = 5.dp)) {
                        // Counts accept any Number and are truncated to Int, so 3.0 shows as 3. A
                        // missing key or map shows 0.
                        Text(emoji + " " + ((counts?.get(ek) as? Number)?.toInt() ?: 0), fontSize = 12.sp)
                    }
                }
            }
            // Comment entries that are not maps are dropped silently, and a missing list gives no
            // comments.
            val comments = (post["comments"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
            comments.forEach { c ->
                Column(modifier = Modifier.padding(top = 6.dp).fillMaxWidth().background(Color(0xFFF4F6FA), RoundedCornerShape(8.dp)).padding(8.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(c["name"].toString(), fontWeight = FontWeight.Bold, color = ink, fontSize = 13.sp)
                        Text("  " + c["phoneMasked"], fontSize = 11.sp, color = Color.Gray)
                    }
                    Text(istText((c["createdAt"] as? Number)?.toLong() ?: 0L), fontSize = 10.sp, color = Color.Gray)
                    Text(c["text"].toString(), color = ink, fontSize = 14.sp)
                }
            }
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // take(500) caps the comment at 500 characters, and pasting longer text keeps only
                // the first 500. The placeholder shows only while the field is empty.
                BasicTextField(value = text, onValueChange = { text = it.take(500) }, modifier = Modifier.weight(1f).height(40.dp).background(Color(0xFFF3F7FD), RoundedCornerShape(10.dp)).border(1.dp, Color(0xFFD1D5DB), RoundedCornerShape(10.dp)), textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp), singleLine = true, decorationBox = { inner -> Box(modifier = Modifier.padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) { if (text.isEmpty()) Text("कमेंट लिखें...", color = Color.Gray, fontSize = 14.sp); inner() } })
                Box(modifier = Modifier.padding(start = 6.dp).height(40.dp).background(topA, RoundedCornerShape(10.dp)).clickable {
                    // Passes the state holders, not their values, so the handler can clear the
                    // field and set an error after the card has recomposed.
                    postCardSubmitClick(scope, textState, statusState, phone, onChanged)
                }.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) { Text("भेजें", color = Color.White, fontWeight = FontWeight.Bold) }
            }
            // The status line is drawn only when the submit handler has set a non-empty message.
            if (status.isNotEmpty()) Text(status, color = Color(0xFFDC2626), fontSize = 12.sp)
    }
}
