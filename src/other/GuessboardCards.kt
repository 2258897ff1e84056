// Kept out of the build: part of another version of the Guessing screen (see README).
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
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
import kotlinx.coroutines.launch
import org.json.JSONObject

// ── Constants ─────────────────────────────────────────────────────────────────
private const val API_BASE = "https://app.guessboard.example"
private val MARKETS = listOf("GALI","DISAWER","HARYANA","FARIDABAD","SHRI GANESH","DELHI BAZAR","DIAMOND","GZB")

// ── Post Card with comments ─────────────────────────────────────────────────
@Composable
private fun PostCard(p: Map<String,Any?>, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    var cGuess by remember { mutableStateOf("") }
    var cExp   by remember { mutableStateOf("") }
    // A missing "id" is not an error here: Kotlin's toString on a null value gives the text
    // "null", and that text is what gets sent as postId later.
    val postId = p["id"].toString()
    Card {
        cmtRow("\uD83D\uDCDD Regular Guess", p["regular_guess"].toString())
        cmtRow("\uD83D\uDD25 Hot Guess", p["hot_guess"].toString())
        // The timestamp is read as any Number and widened to Long, so both Int and Long values
        // work; a missing or non-numeric created_at falls back to 0 before istText formats it.
        Text(istText((p["created_at"] as? Number)?.toLong() ?: 0L), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFF005A60))
        Text("\uD83D\uDCAC Comments", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Sub)
        // The comments must arrive as a List, and any entry that is not a Map is dropped; an
        // absent or wrongly typed "comments" value gives an empty list, which shows the
        // placeholder line below.
        val comments = (p["comments"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
        if (comments.isEmpty()) Text("  No comments yet.", fontSize = 12.sp, color = Sub)
        comments.forEach { c ->
            val by   = c["submitted_by"]?.toString() ?: ""
            // Unlike the post fields above, each missing comment field becomes an empty string
            // rather than "null", so the optional lines in the box can be hidden by an emptiness
            // check.
            val city = c["city"]?.toString() ?: ""
            val guess = c["guess"]?.toString() ?: ""
            val exp  = c["experience"]?.toString() ?: ""
            val date = istText((c["created_at"] as? Number)?.toLong() ?: 0L)
            Column(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth()
                    .background(Color(0xFFF5FFFD), RoundedCornerShape(8.dp))
                    .border(0.5.dp, Color(0xFFCCF5F0), RoundedCornerShape(8.dp))
                    .padding(8.dp)
            ) {
                // City, guess and author lines are each skipped when empty, while the date and
                // experience lines are always drawn, even if blank.
                if (city.isNotEmpty()) Text(city, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Gold)
                Text(date, fontSize = 9.5.sp, color = Sub)
                if (guess.isNotEmpty()) Text("\uD83C\uDFAF $guess", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(exp, fontSize = 11.sp)
                if (by.isNotEmpty()) Text("- $by", fontSize = 10.sp, color = Sub)
                Spacer(Modifier.height(2.dp))
            }
        }
        // cGuess is the only state GuessField sees; every accepted edit is written back through
        // the lambda.
        GuessField("\uD83C\uDFAF Guess (2 digit):", "e.g. 72", cGuess) { cGuess = it }
        // Experience is free text, so it takes a plain field rather than the digits-only GuessField.
        Text("\u270D Experience (100 chars max):", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ink)
        // take(100) enforces the limit on every change, so pasting 150 characters keeps only the
        // first 100; the decoration box draws the grey placeholder only while the field is empty.
        BasicTextField(cExp, { cExp = it.take(100) }, Modifier.fillMaxWidth().padding(top = 4.dp)
            .background(Color(0xFFF3F7FD), RoundedCornerShape(10.dp)).padding(12.dp),
            decorationBox = { inner -> if (cExp.isEmpty()) Text("Form live hote waqt...", color = Color.Gray); inner() })
        // Nothing is sent, and no message is shown, unless both the guess and the experience are
        // non-empty.
        Button(onClick = {
            if (cGuess.isNotEmpty() && cExp.isNotEmpty()) {
                // The coroutine belongs to this card's composition scope, so it is cancelled if
                // the card leaves the screen before the request ends.
                scope.launch {
                    val body = JSONObject()
                    body.put("postId", postId)
                    body.put("guess", cGuess)
                    body.put("experience", cExp)
                    // The reply is ignored: whatever comes back, the callback clears both inputs
                    // and then calls onChanged so the caller can reload the posts and show the new
                    // comment.
                    postJson("$API_BASE/submitTip", body) { _ ->
                        cGuess = ""; cExp = ""
                        onChanged()
                    }
                }
            }
        }, modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(top = 6.dp).height(38.dp),
           colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00E5CC))) {
            Text("Submit Comment", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ── Write Card (for Editor) ──────────────────────────────────────────────────
@Composable
fun WriteCard(ctx: android.content.Context, adminKey: String, onPosted: () -> Unit) {
    // The form state is held as State objects read through .value; market starts on the first
    // entry of the market list, and the dropdown can only replace it with another entry from that
    // list.
    val market  = remember { mutableStateOf("GALI") }
    val rGuess  = remember { mutableStateOf("") }
    val hGuess  = remember { mutableStateOf("") }
    val jodi    = remember { mutableStateOf("") }
    // session stays empty until Open or Close is tapped and is reset to empty after a successful
    // post, so neither button looks selected then.
    val session = remember { mutableStateOf("") }
    // loading is set before the request starts and cleared in its callback; while true it disables
    // the button and changes its label.
    val loading = remember { mutableStateOf(false) }
    val msg     = remember { mutableStateOf("") }
    val scope   = rememberCoroutineScope()

    Card {
        // Market dropdown
        Text("Market", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ink,
            modifier = androidx.compose.ui.Modifier.padding(bottom = 4.dp))
        // mExp holds only whether the dropdown is open; picking an item or dismissing the menu
        // sets it back to false.
        val mExp = remember { mutableStateOf(false) }
        Box {
            OutlinedButton(
                onClick = { mExp.value = true },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(bottom = 8.dp)
            ) { Text(market.value) }
            DropdownMenu(expanded = mExp.value, onDismissRequest = { mExp.value = false }) {
                MARKETS.forEach { m ->
                    DropdownMenuItem(text = { Text(m) }, onClick = { market.value = m; mExp.value = false })
                }
            }
        }
        // Session — Open / Close
        Text("Session", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ink,
            modifier = androidx.compose.ui.Modifier.padding(bottom = 4.dp))
        Row(modifier = androidx.compose.ui.Modifier.padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair is a label and its highlight colour; the selected button is filled and
            // bordered with that colour and gets white text, and the other stays dark with orange
            // text.
            listOf("Open" to Color(0xFF00AAFF), "Close" to Color(0xFFFF5555)).forEach { (s, col) ->
                val sel = session.value == s
                Button(
                    onClick = { session.value = s },
                    modifier = androidx.compose.ui.Modifier.weight(1f).height(40.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (sel) col else Color(0xFF111111)),
                    border = androidx.compose.foundation.BorderStroke(1.dp, if (sel) col else Color(0xFF333333))
                ) { Text(s, color = if (sel) Color.White else Color(0xFFFF9900), fontWeight = FontWeight.Bold, fontSize = 13.sp) }
            }
        }
        GuessField("\uD83D\uDD25 Hot Guess (2 digit):",        "e.g. 72", hGuess.value) { hGuess.value = it }
        Spacer(Modifier.height(12.dp))
        // loading and the status message are set in the click handler itself, before the coroutine
        // starts, so the button is disabled at once and a second tap cannot send a second post.
        Button(
            onClick = {
                if (market.value.isEmpty()) { msg.value = "\u092e\u093e\u0930\u094d\u0915\u0947\u091f \u091a\u0941\u0928\u0947\u0902"; return@Button }
                loading.value = true
                msg.value = "\u092a\u094b\u0938\u094d\u091f \u0939\u094b \u0930\u0939\u0940 \u0939\u0948..."
                scope.launch {
                    // city and title are always sent as empty strings, and the admin key passed
                    // into WriteCard travels inside the JSON body.
                    val body = JSONObject().apply {
                        put("market",        market.value)
                        put("regular_guess", rGuess.value)
                        put("hot_guess",     hGuess.value)
                        put("jodi",          jodi.value)
                        put("session",       session.value)
                        put("city",          "")
                        put("title",         "")
                        put("adminKey",      adminKey)
                    }
                    postJson("$API_BASE/adminPost", body) { res ->
                        loading.value = false
                        // The post counts as done when the reply is null or carries a "posts"
                        // array. For example, {"posts":[...]} clears the guesses, session and
                        // message and calls onPosted, while {"message":"bad key"} leaves the form
                        // filled and shows "❌ bad key".
                        if (res == null || res.optJSONArray("posts") != null) {
                            rGuess.value = ""; hGuess.value = ""; jodi.value = ""
                            session.value = ""
                            msg.value = ""
                            onPosted()
                        } else {
                            msg.value = "❌ ${res?.optString("message") ?: "Error"}"
                        }
                    }
                }
            },
            enabled = !loading.value,
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if(loading.value) Color(0xFF00E5CC) else Color(0xFF00E5CC)),
            shape = RoundedCornerShape(50)
        ) {
            // The label follows loading, so it reads "Posting..." from the tap until the callback
            // runs.
            Text(
                if (loading.value) "Posting..." else "📤 Create Post",
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
                color = Color(0xFF000000)  // button text black
            )
        }
        // The status line is drawn only when msg is non-empty; a message starting with ✅ is shown
        // in Mint, and any other message, including the in-progress one set on tap, is shown in
        // Red.
        if (msg.value.isNotEmpty()) Text(msg.value, fontSize = 12.sp, color = if(msg.value.startsWith("✅")) Mint else Red)
    }
}
