/*
 * Builds the Guessing screen in Compose: a weekly leaderboard card, a rules card, a form for
 * posting digit, panel and jodi guesses on a chosen market, and a feed of posts with emoji
 * reactions and comments. Server reads go through guess with a "view" key of board, markets or
 * posts, and the replies are loose maps read with safe casts and defaults. GuessingScreen owns the
 * form state in remembered holders and passes the same holders down to writeCardContent and on to
 * submitGuess, so the form and its checks see one copy of each value. Click handlers are plain
 * functions that launch coroutines in a scope handed in by the composable. The post form gets a
 * callback that bumps a reload counter, and that counter is a key of the posts fetch.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.TextStyle
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.Date

/**
 * Reading the state's value inside a composable subscribes the caller, so a new board map triggers
 * recomposition.
 */
private fun boardMap(s: State<Map<*, *>?>) = s.value

private fun boardMessage(s: State<String>) = s.value

/**
 * Shows one of two layouts: a loading or error line while the board map is null, and the full
 * leaderboard once it has loaded.
 */
@Composable
fun ColumnScope.boardCardContent(board: MutableState<Map<*, *>?>, boardMsg: MutableState<String>) {
    Text("🏆 Weekly Leaderboard", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
    // A null map means the fetch has not finished or has failed; boardMsg tells the two cases
    // apart.
    val b = boardMap(board)
    if (b == null) {
        // An empty boardMsg means still loading and is shown in gray; any text in it is the fetch
        // error and is shown in red.
        Text(if (boardMessage(boardMsg).isEmpty()) "लोड हो रहा है..." else boardMessage(boardMsg),
            color = if (boardMessage(boardMsg).isEmpty()) Color.Gray else Color(0xFFDC2626))
        // Returning early keeps the points box and rank lists from reading a board that is not
        // there.
        return
    }
    // my points
    Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().background(Color(0xFFE6F0FF), RoundedCornerShape(10.dp)).padding(10.dp)) {
        // A missing or non-numeric myPoints shows 0 instead of failing, because of the safe cast
        // to Number and the elvis default.
        Text(
            "आपके इस सप्ताह के Points: ${(b["myPoints"] as? Number)?.toLong() ?: 0}",
            color = topA, fontWeight = FontWeight.Bold
        )
    }
    // States the rule for the public list: only the top 3 are shown, and each needs at least 200
    // points.
    Text("सार्वजनिक योग्य Top 3 · कम से कम 200 Points", color = Color.Gray, fontSize = 12.sp)
    // The server sends this week's winners under "current" and last week's under "previous";
    // RankList accepts any value and draws nothing it cannot read as a list.
    RankList(b["current"])
    // previous week
    Text("पिछले सप्ताह के Top 3 (" + (b["previousWeek"]) + ")", modifier = Modifier.padding(top = 10.dp),
        color = ink, fontWeight = FontWeight.Bold)
    // Same rendering as the current list, so both weeks use the same medal and point layout.
    RankList(b["previous"])
}

@Composable
private fun RankList(v: Any?) {
    // A value that is not a list gives an empty list, and entries that are not maps are dropped,
    // so bad data shows the empty-state line rather than crashing.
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

// ── Guess field (digits only) ─────────────────────────────────────────────────
@Composable
private fun GuessField(label: String, hint: String, value: String, onChange: (String) -> Unit) {
    // The label sits above the field as its own Text, so the field's box holds only the input and
    // the hint.
    Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = ink,
        modifier = Modifier.padding(top = 10.dp))
    // Input is cut down to digits and spaces and capped at 60 characters. For example, typing "12a
    // 3" keeps "12 3". Spaces are allowed because the guess counts come from the digit groups that
    // tokens finds.
    BasicTextField(
        value = value,
        onValueChange = { onChange(it.filter { c -> c.isDigit() || c == ' ' }.take(60)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number
        ),
        textStyle = TextStyle(fontSize = 16.sp),
        modifier = Modifier.padding(top = 4.dp).fillMaxWidth()
            .height(44.dp)
            .background(Color(0xFFF3F7FD), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFFBFDBFE), RoundedCornerShape(10.dp)),
        decorationBox = { inner ->
            Box(modifier = Modifier.padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart) {
                // The hint only shows while the value is empty. inner() is drawn after it so the
                // cursor and text sit on top.
                if (value.isEmpty()) Text(hint, color = Color.Gray)
                inner()
            }
        }
    )
}

// ── IST Time format ──────────────────────────────────────────────────────────
private fun istText(ms: Long): String {
    // A time of zero or less, which is what callers pass when createdAt is missing, gives an empty
    // string and so a blank time line.
    if (ms <= 0) return ""
    // A new formatter on each call means no formatter state is shared between callers; the pattern
    // gives day/month/year, then a 12-hour time with an AM/PM marker.
    val sdf = SimpleDateFormat("dd/MM/yyyy | hh:mm a", Locale("en","IN"))
    sdf.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
    // The zone is fixed to Asia/Kolkata, so every device shows the same clock time whatever its
    // own zone is.
    return sdf.format(Date(ms)) + " IST"
}

// Digit groups of a text, in order.
fun tokens(s: String): List<String> = Regex("\\d+").findAll(s).map { it.value }.toList()

/**
 * Draws the guess form from state holders owned by GuessingScreen. Tapping the picker opens a
 * dropdown of market names, the chosen name picks market, and market with openAllowed decides
 * which mode buttons work. The post button hands every holder to submitGuess.
 */
@Composable
private fun ColumnScope.writeCardContent(
    market: Map<String,Any?>?, openAllowed: Boolean, coroutineScope: CoroutineScope, showWriteCard: () -> Unit,
    marketDropdownExpanded: MutableState<Boolean>, selectedMarket: MutableState<String>, markets: MutableState<List<Map<String,Any?>>?>,
    mode: MutableState<String>, digit: MutableState<String>, panel: MutableState<String>, jodi: MutableState<String>, submitting: MutableState<Boolean>, message: MutableState<String>
) {
                    // Market picker — खुला मार्केट है / तो डायरेक्ट dropdown से चुनो
                    Box {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .background(Color(0xFFF3F7FD), RoundedCornerShape(12.dp))
                                .border(1.dp, Color(0xFFBFDBFE), RoundedCornerShape(12.dp))
                                .clickable(enabled = true) {
                                    // The picker can always be tapped. With no markets loaded the
                                    // dropdown simply has no items.
                                    marketDropdownExpanded.value = true
                                }
                                .padding(horizontal = 12.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                selectedMarket.value.ifEmpty {
                                    // The "no market open" text only shows when the list has
                                    // loaded and is empty; while it is still null the ordinary
                                    // prompt shows.
                                    if (markets.value != null && markets.value!!.isEmpty()) "अभी कोई मार्केट खुला नहीं" else "मार्केट चुनें  ▾"
                                },
                                color = if (selectedMarket.value.isEmpty()) Color.Gray else ink,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Picking an item stores its name, not the map; GuessingScreen finds the
                        // market map again by matching this name.
                        DropdownMenu(
                            expanded = marketDropdownExpanded.value,
                            onDismissRequest = { marketDropdownExpanded.value = false }
                        ) {
                            (markets.value ?: emptyList()).forEach { m ->
                                DropdownMenuItem(
                                    text = { Text(m["name"].toString()) },
                                    onClick = {
                                        selectedMarket.value = m["name"].toString()
                                        marketDropdownExpanded.value = false
                                    }
                                )
                            }
                        }
                    }

                    // OPEN / CLOSE चुनें — मार्केट चुने बिना कोई enable नहीं, Open केवल openAllowed होने पर
                    Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // CLOSE is enabled whenever a market is present, while OPEN also needs
                        // openAllowed. With a market and openAllowed false, only CLOSE can be tapped,
                        // but mode keeps whatever value it already had.
                        listOf("OPEN", "CLOSE").forEach { md ->
                            val enabled = market != null && (md == "CLOSE" || openAllowed)
                            // The fill shows the current mode and the border shows whether the
                            // button can be tapped; a selected but disabled mode still draws
                            // filled.
                            Box(
                                modifier = Modifier.weight(1f).height(40.dp)
                                    .background(if (mode.value == md) topA else Color.White, RoundedCornerShape(10.dp))
                                    .border(1.dp, if (enabled) topA else Color(0xFFD1D5DB), RoundedCornerShape(10.dp))
                                    .clickable(enabled = enabled) { mode.value = md }, contentAlignment = Alignment.Center
                            ) { Text(if (md == "OPEN") "Open" else "Close", color = if (mode.value == md) Color.White else if (enabled) topA else Color(0xFFD1D5DB), fontWeight = FontWeight.Bold) }
                        }
                    }

                    // Open/close उपलब्धता संकेत
                    if (market != null) {
                        // Only shown once a market has been chosen and matched, since openAllowed
                        // means nothing without one.
                        Text(
                            if (!openAllowed) "Open बंद — केवल Close Guessing" else "Open / Close Guessing उपलब्ध",
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xFF9B2525), fontSize = 12.sp
                        )
                    }

                    // ── इकट्ठा DIGIT / PANEL / JODI पट्टियाँ (Jodi केवल OPEN में) ──
                    GuessField("Digit (अधिकतम 3)", "2 4 6", digit.value) { digit.value = it }
                    // Each field writes straight into its own holder, and submitGuess later counts
                    // digit groups in that text against the limit in the label.
                    GuessField("Panel / Pana (अधिकतम 9)", "123 124 125", panel.value) { panel.value = it }
                    // The Jodi field is only drawn in OPEN mode. Its text stays in the holder when
                    // it is hidden, but submitGuess only checks its limit in OPEN mode.
                    if (mode.value == "OPEN") GuessField("Jodi (अधिकतम 6)", "12 24 36", jodi.value) { jodi.value = it }

                    // ── POST GUESSING बटन (भेजते समय बंद) ──
                    Box(
                        modifier = Modifier.padding(top = 10.dp).fillMaxWidth().height(48.dp)
                            .background(greenBtn, RoundedCornerShape(12.dp))
                            .clickable(enabled = !submitting.value) {
                                // submitGuess checks the submitting flag again itself, so a tap
                                // that lands before the clickable is disabled still posts only
                                // once.
                                submitGuess(coroutineScope, selectedMarket, message, submitting, showWriteCard, mode, digit, panel, jodi)
                            }, contentAlignment = Alignment.Center
                    ) { Text("POST GUESSING", color = Color.White, fontWeight = FontWeight.Black) }

                    // The same message line shows check errors from submitGuess and load errors
                    // from GuessingScreen, all in red.
                    if (message.value.isNotEmpty()) Text(message.value, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFDC2626), fontSize = 13.sp)

}

// One post card: the author row, the market label, the digit, jodi and pana rows, the text,
// the emoji reaction row, the comment list and the reply field with its send button. Reactions and
// comments go to the post's own id.
@Suppress("UNCHECKED_CAST")
@Composable
fun PostCard(post: Map<String, Any?>, onChanged: () -> Unit) {
    // The id is read once and used for both reactions and comments on this card.
    val postId = post["id"].toString()
    // The holder object is kept, not only the delegated var, because postCardSubmitClick must
    // clear or change the text from outside the composable.
    val textState = remember { mutableStateOf("") }
    var text by textState
    // Kept as a holder for the same reason: the submit path writes its status here.
    val statusState = remember { mutableStateOf("") }
    val status by statusState
    val scope = rememberCoroutineScope()
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(post["name"].toString(), fontWeight = FontWeight.Bold, color = ink)
                Text("  " + post["phoneMasked"], fontSize = 12.sp, color = Color.Gray)
            }
            Text(istText((post["createdAt"] as? Number)?.toLong() ?: 0L), fontSize = 11.sp, color = Color.Gray)
            // The market badge only shows when the market value's text is not empty.
            if (post["market"].toString().isNotEmpty()) Box(Modifier.padding(top = 6.dp).background(Color(0xFFE6F0FF), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp)) {
                Text(post["market"].toString(), fontWeight = FontWeight.Black, color = topA)
            }
            // DIGIT row, JODI row, PANA row - each on their own line with label
            listOf("DIGIT" to (post["digits"] as? List<*>), "JODI" to (post["jodis"] as? List<*>), "PANA" to (post["panas"] as? List<*>)).forEach { (label, listVal) ->
                val items = listVal?.map { it.toString() } ?: emptyList()
                // A kind with no entries is skipped, so a post with only digits shows only the
                // DIGIT row.
                if (items.isNotEmpty()) {
                    Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        Text(label, modifier = Modifier.width(56.dp), fontWeight = FontWeight.Black, color = Color(0xFF0B1E4F))
                        // Entries are joined with underscores, so ["1", "5", "7"] shows as
                        // "1_5_7".
                        Text(items.joinToString("_"), fontWeight = FontWeight.Bold, color = ink)
                    }
                }
            }
            if (post["text"].toString().isNotBlank()) Text(post["text"].toString(), modifier = Modifier.padding(top = 6.dp), color = ink)
            // Counts are looked up by reaction key, and a missing key or a non-numeric value shows
            // 0.
            val counts = post["counts"] as? Map<String, Any?>
            Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                EMOJI.forEach { (ek, emoji) ->
                    val isMine = post["mine"] == ek
                    // The chip is highlighted when the post's "mine" value equals this key, which
                    // marks the user's own reaction.
                    Box(modifier = Modifier.background(if (isMine) Color(0xFFBFDBFE) else Color(0xFFF3F4F6), RoundedCornerShape(16.dp)).clickable {
                        // The tap only launches the request; the card changes once onChanged makes
                        // the caller fetch the posts again.
                        postCardEmojiClick(scope, onChanged, postId, ek)
                    }.padding(horizontal = 7.dp, vertical = 5.dp)) {
                        Text(emoji + " " + ((counts?.get(ek) as? Number)?.toInt() ?: 0), fontSize = 12.sp)
                    }
                }
            }
            // Entries that are not maps are dropped, so a bad comment entry is skipped instead of
            // breaking the card.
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
                // The comment text is capped at 500 characters as it is typed, and the hint shows
                // only while the text is empty.
                BasicTextField(value = text, onValueChange = { text = it.take(500) }, modifier = Modifier.weight(1f).height(40.dp).background(Color(0xFFF3F7FD), RoundedCornerShape(10.dp)).border(1.dp, Color(0xFFD1D5DB), RoundedCornerShape(10.dp)), textStyle = TextStyle(fontSize = 14.sp), singleLine = true, decorationBox = { inner -> Box(modifier = Modifier.padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) { if (text.isEmpty()) Text("कमेंट लिखें...", color = Color.Gray, fontSize = 14.sp); inner() } })
                Box(modifier = Modifier.padding(start = 6.dp).height(40.dp).background(topA, RoundedCornerShape(10.dp)).clickable {
                    // Blank text is rejected in postCardSubmitClick before any request is made,
                    // with a message written to statusState.
                    postCardSubmitClick(scope, textState, statusState, postId, onChanged)
                }.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) { Text("भेजें", color = Color.White, fontWeight = FontWeight.Bold) }
            }
            // Holds the last status from the submit path and is shown in red under the reply row.
            if (status.isNotEmpty()) Text(status, color = Color(0xFFDC2626), fontSize = 12.sp)
    }
}

/**
 * Writing through the holder, not a copy, is what lets any composable reading this state
 * recompose.
 */
@Suppress("FunctionName")
private fun setGuessingSelection(sel: MutableState<String>, value: String) {
    sel.value = value
}

@Suppress("FunctionName")
private fun setGuessingPublished(published: MutableState<List<Map<*, *>>>, value: List<Map<*, *>>) {
    published.value = value
}

@Suppress("FunctionName")
private fun setGuessingError(err: MutableState<String>, value: String) {
    err.value = value
}

/**
 * Uses intValue so the int is stored without boxing in the MutableIntState.
 */
@Suppress("FunctionName")
fun setGuessingRevision(rev: MutableIntState, value: Int) {
    rev.intValue = value
}

@Suppress("FunctionName")
private fun setBoardChatFor(chatFor: MutableState<Map<*, *>?>, value: Map<*, *>?) {
    chatFor.value = value
}

@Suppress("FunctionName")
private fun setBoardDeleteFor(delFor: MutableState<String>, value: String) {
    delFor.value = value
}

@Suppress("FunctionName")
private fun setWriteCardOwn(own: MutableState<List<Map<*, *>>>, value: List<Map<*, *>>) {
    own.value = value
}

@Suppress("FunctionName")
private fun setWriteCardTitle(tTitle: MutableState<String>, value: String) {
    tTitle.value = value
}

@Suppress("FunctionName")
private fun setWriteCardDescription(tDesc: MutableState<String>, value: String) {
    tDesc.value = value
}

@Suppress("FunctionName")
private fun setWriteCardYtUrl(tYtUrl: MutableState<String>, value: String) {
    tYtUrl.value = value
}

@Suppress("FunctionName")
private fun setWriteCardTtUrl(tTtUrl: MutableState<String>, value: String) {
    tTtUrl.value = value
}

@Suppress("FunctionName")
private fun setWriteCardImages(tImages: MutableState<String>, value: String) {
    tImages.value = value
}

@Suppress("FunctionName")
fun setWriteCardMessageFor(msgFor: MutableState<String>, value: String) {
    msgFor.value = value
}

@Suppress("FunctionName")
fun setPostCardContent(content: MutableState<String>, value: String) {
    content.value = value
}

@Suppress("FunctionName")
fun setPostCardError(err: MutableState<String>, value: String) {
    err.value = value
}

/** Every view of the Guessing screen goes through this one callable. */
suspend fun guess(data: Map<String, Any?>): Map<*, *> = FundsApi.call("sg700Guessing", data)

/** Reaction key sent to the server, and the emoji shown for it. */
private val EMOJI = listOf("like" to "👍", "love" to "❤️", "fire" to "🔥", "clap" to "👏", "wow" to "😮")

/**
 * The reaction call runs in the card's scope, so leaving the composition cancels it.
 */
internal fun postCardEmojiClick(scope: CoroutineScope, onChanged: () -> Unit, postId: String, emojiKey: String) {
    scope.launch { submitReaction(postId, emojiKey, onChanged) }
}

/**
 * The text is trimmed before the check and the send, so text of only spaces counts as empty.
 */
internal fun postCardSubmitClick(scope: CoroutineScope, textState: MutableState<String>, statusState: MutableState<String>, postId: String, onChanged: () -> Unit) {
    val text = textState.value.trim()
    // An empty comment sets a status message and returns before any coroutine starts.
    if (text.isEmpty()) { statusState.value = "कृपया कमेंट लिखें"; return }
    scope.launch { submitComment(postId, text, onChanged, textState, statusState) }
}

/** Checks the form against the limits its labels state, then posts it. */
internal fun submitGuess(
    scope: CoroutineScope, selectedMarket: MutableState<String>, message: MutableState<String>, submitting: MutableState<Boolean>,
    showWriteCard: () -> Unit, mode: MutableState<String>, digit: MutableState<String>, panel: MutableState<String>, jodi: MutableState<String>
) {
    // A submit already under way ends the call here, which stops double posts.
    if (submitting.value) return
    // The checks run in order and only the first failure is shown. For example, "1 2 3 4" in Digit
    // gives 4 groups and so "Digit अधिकतम 3", even if Panel is also over its limit.
    message.value = when {
        selectedMarket.value.isEmpty() -> "पहले मार्केट चुनें"
        tokens(digit.value).size > 3 -> "Digit अधिकतम 3"
        tokens(panel.value).size > 9 -> "Panel / Pana अधिकतम 9"
        // Jodi is only limited in OPEN mode, which matches the form drawing the Jodi field only in
        // that mode.
        mode.value == "OPEN" && tokens(jodi.value).size > 6 -> "Jodi अधिकतम 6"
        else -> ""
    }
    // Any check message stops the submit before the flag is set, so the button stays enabled.
    if (message.value.isNotEmpty()) return
    // Set before launching so the button is disabled and any later tap returns at the first check.
    submitting.value = true
    // The request runs in the screen's scope with every holder, so it can report through message
    // and call showWriteCard, which bumps the reload counter.
    scope.launch { submitWriteCard(showWriteCard, selectedMarket, mode, digit, panel, jodi, message, submitting) }
}

/**
 * Shared white, rounded card frame with 14 dp padding, used by the board, rules and form cards.
 */
@Composable
private fun GuessCard(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp), content = content)

/**
 * Holds its own board state, separate from GuessingScreen, and fetches the board again whenever
 * the LocalRefresh value changes.
 */
@Composable
fun BoardCard() {
    val board = remember { mutableStateOf<Map<*, *>?>(null) }
    val boardMsg = remember { mutableStateOf("") }
    LaunchedEffect(LocalRefresh.current) {
        // Any failure leaves the board null and puts the error text, or a default message, into
        // boardMsg, which the content shows in red.
        try { board.value = guess(mapOf("view" to "board")) } catch (e: Exception) { boardMsg.value = e.message ?: "Leaderboard नहीं खुला" }
    }
    GuessCard { boardCardContent(board, boardMsg) }
}

/**
 * Wraps the shared rules content lambda in the same card frame as the other cards.
 */
@Composable
fun RulesCard() = GuessCard(`ComposableSingletons$GuessingKt`.rulesContent)

/**
 * Owns all form and feed state, fetches markets and posts, and lays the cards and the post list
 * out in one LazyColumn.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun GuessingScreen(wallet: Double?, onBack: () -> Unit) {
    // The system back gesture calls onBack, the same as the screen's own way out.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    val refresh = LocalRefresh.current
    // Bumping this counter fetches the posts again without fetching the markets again.
    val reload = remember { mutableIntStateOf(0) }
    var posts by remember { mutableStateOf<List<Map<String, Any?>>?>(null) }
    val markets = remember { mutableStateOf<List<Map<String, Any?>>?>(null) }
    val expanded = remember { mutableStateOf(false) }
    val selectedMarket = remember { mutableStateOf("") }
    // The form starts in CLOSE mode, which works for any chosen market, while OPEN also needs
    // openAllowed.
    val mode = remember { mutableStateOf("CLOSE") }
    val digit = remember { mutableStateOf("") }
    val panel = remember { mutableStateOf("") }
    val jodi = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Markets are fetched once per refresh value; a failure leaves them null and shows the error
    // in the form's message line.
    LaunchedEffect(refresh) {
        // filterIsInstance keeps only map entries; the cast to string-keyed maps is unchecked, so
        // keys are not checked here.
        try { markets.value = (guess(mapOf("view" to "markets"))["markets"] as? List<*>)?.filterIsInstance<Map<*, *>>().orEmpty() as List<Map<String, Any?>> }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { message.value = e.message ?: "" }
    }
    // Keyed on both values, so either a screen refresh or a bump of the reload counter fetches the
    // posts again.
    LaunchedEffect(refresh, reload.intValue) {
        try { posts = (guess(mapOf("view" to "posts"))["posts"] as? List<*>)?.filterIsInstance<Map<*, *>>().orEmpty() as List<Map<String, Any?>> }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { message.value = e.message ?: "" }
    }
    // The market is found again by name on each recomposition, so it is null until a name is
    // picked and whenever the name is not in the loaded list.
    val market = markets.value?.firstOrNull { it["name"] == selectedMarket.value }
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("Guessing", wallet)
        LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The board and rules cards are fixed items at the top of the list, above the form and
            // the feed.
            item(content = `ComposableSingletons$GuessingKt`.boardItem)
            item(content = `ComposableSingletons$GuessingKt`.rulesItem)
            item {
                GuessCard {
                    // openAllowed only counts when the market's value equals true; a missing value
                    // or any other value leaves Open disabled.
                    writeCardContent(market, market?.get("openAllowed") == true, scope, { reload.intValue++ }, expanded,
                        selectedMarket, markets, mode, digit, panel, jodi, submitting, message)
                }
            }
            // Copied to a local val so the null and empty checks below and the items call all see
            // the same list.
            val list = posts
            when {
                // A null list means the posts are still loading; an empty one means they loaded
                // with no posts, and each case shows its own single item.
                list == null -> item(content = `ComposableSingletons$GuessingKt`.loadingItem)
                list.isEmpty() -> item(content = `ComposableSingletons$GuessingKt`.noPostsItem)
                else -> items(list.size, itemContent = GuessingItemContent(list, reload))
            }
        }
    }
}
