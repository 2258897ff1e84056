/*
 * Builds the pana lists once: every three-digit string from 000 to 999 whose digits never fall in
 * rank, with 0 ranked as ten. These split into 120 with three distinct digits and 90 with exactly
 * two. gameNumbers turns a game name and the typed digits into the numbers shown. A motor keeps
 * only the panas made of typed digits, so typing 1234 for SP Motor gives 123, 124, 134 and 234.
 * BetScreen stores points per number as strings and totals them. On Submit it sends the entries
 * still on screen as one BetApi.place call with a fresh request id.
 */
package com.cyrinix.user

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Rank of a pana digit: 0 counts as ten, so it comes last, as in 190. */
private fun panaRank(c: Char) = if (c == '0') 10 else c - '0'

/** Three-digit panas whose digits rise (0 as ten). */
private val RISING = (0..999).map { "%03d".format(it) }
    .filter { p -> p.zipWithNext().all { (a, b) -> panaRank(a) <= panaRank(b) } }
/**
 * Three distinct digits, e.g. 123, or 190 where 0 ranks last; triples like 111 belong to neither
 * list.
 */
internal val SP_PANAS = RISING.filter { it.toSet().size == 3 }
/**
 * Exactly two distinct digits, e.g. 100 (ranks 1, 10, 10) or 112.
 */
internal val DP_PANAS = RISING.filter { it.toSet().size == 2 }

/** A jodi's family: each digit or its cut (digit + 5), in both orders. */
internal fun jodiFamily(jodi: String): List<String> {
    // Anything but two digits gives an empty list, so the Jodi Family grid stays empty until both
    // digits are typed.
    if (jodi.length != 2 || !jodi.all(Char::isDigit)) return emptyList()
    // A digit's cut adds five modulo ten, so 7 gives 2.
    fun cuts(c: Char) = listOf(c, '0' + (c - '0' + 5) % 10)
    // For 12 the cuts are 1/6 and 2/7, so ab is 12, 17, 62, 67 and ba is 21, 71, 26, 76, eight
    // numbers in all.
    val ab = cuts(jodi[0]).flatMap { a -> cuts(jodi[1]).map { b -> "$a$b" } }
    val ba = cuts(jodi[1]).flatMap { b -> cuts(jodi[0]).map { a -> "$b$a" } }
    // distinct drops repeats when the two digits are equal or are each other's cut; 16 and 11 each
    // give only 11, 16, 61 and 66.
    return (ab + ba).distinct()
}

/** Games whose numbers come from what the user types. */
private val TYPED_GAMES = setOf("SP Motor", "DP Motor", "Jodi Family")

/** The numbers a game is played on; motors and jodi family are built from the typed digits. */
internal fun gameNumbers(game: String, typed: String): List<String> = when (game) {
    "Single Digit" -> (0..9).map { "$it" }
    "SP Pana" -> SP_PANAS
    "DP Pana" -> DP_PANAS
    "SP Motor" -> SP_PANAS.filter { p -> p.all { it in typed } }
    "DP Motor" -> DP_PANAS.filter { p -> p.all { it in typed } }
    "Jodi" -> (0..99).map { "%02d".format(it) }
    "Jodi Family" -> jodiFamily(typed)
    else -> emptyList()
}

/**
 * Points per number for one game of one market, then one sg700PlaceBets call. The two flags and
 * uid are the caller's; slot bets go out with no side.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun BetScreen(
    market: String, game: String, wallet: Double?, sides: Boolean, uid: String, special: Boolean,
    isOpen: () -> Boolean, onBack: () -> Unit,
) {
    // Takes system back, including the top bar's arrow, and hands it to the caller.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // Maps each number to its points text as typed; a number with no entry has no bet.
    val sel = remember { mutableStateMapOf<String, String>() }
    var typed by remember { mutableStateOf("") }
    // Keyed on wallet, so a new value from the caller replaces the local one; a placed bet
    // overwrites it with the server's wallet.
    var shownWallet by remember(wallet) { mutableStateOf(wallet) }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Recomputed only when game or typed changes.
    val numbers = remember(game, typed) { gameNumbers(game, typed) }
    // Every stored value must parse with toLong, so an empty or non-digit string in sel would
    // throw here.
    val total = sel.values.sumOf { it.toLong() }
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("$market - $game", shownWallet)
        // Typed digits are capped at 2 for Jodi Family and at 10 for motors. Each edit clears sel,
        // so points never stay on numbers that the new list may drop.
        if (game in TYPED_GAMES) OutlinedTextField(
            typed, { v -> typed = v.filter(Char::isDigit).take(if (game == "Jodi Family") 2 else 10); sel.clear() },
            Modifier.fillMaxWidth().padding(12.dp), label = { Text(if (game == "Jodi Family") "Jodi" else "Digits") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // weight(1f) gives the grid the leftover height, which keeps the total and Submit visible
        // below it.
        LazyVerticalGrid(GridCells.Fixed(2), Modifier.weight(1f), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(numbers) { n ->
                Row(Modifier.background(Color.White, RoundedCornerShape(12.dp)).border(1.dp, lineGold, RoundedCornerShape(12.dp))
                    .padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(n, Modifier.width(48.dp), color = ink, fontWeight = FontWeight.Black, fontSize = 17.sp)
                    PointsCell(n, sel) {
                        // Shows the stored points, or an empty field for a number with none.
                        BasicTextField(sel[n] ?: "", PointsFilter(sel, n), Modifier.fillMaxWidth(), singleLine = true,
                            textStyle = TextStyle(fontSize = 17.sp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    }
                }
            }
        }
        // Sums every entry in sel, including any for numbers not in the current list.
        Text("Total Points: $total", Modifier.padding(horizontal = 12.dp), color = ink, fontWeight = FontWeight.Black)
        if (message.isNotEmpty()) Text(message, Modifier.padding(horizontal = 12.dp), color = topA, fontWeight = FontWeight.Bold)
        // Submit sends only entries whose number is in the current list, each with an empty side.
        Button(
            onClick = {
                val bets = sel.filterKeys { it in numbers }.map { (n, p) -> BetApi.Bet(n, p.toLong(), "") }
                when {
                    bets.isEmpty() -> message = "कृपया किसी नंबर पर Points डालें"
                    // Checked after the empty case and at tap time, so a market that closes while
                    // the screen is open is refused here.
                    !isOpen() -> message = "Market Close"
                    else -> {
                        // Set before the launch so a second tap cannot send again while the call
                        // runs.
                        busy = true
                        scope.launch {
                            // Each submit gets a new request id. Done shows the new wallet and
                            // clears the points, Refused shows the server's text, and NoAnswer
                            // tells the user to check Passbook.
                            message = when (val o = BetApi.place(BetApi.newRequestId(), market, game, bets)) {
                                is BetApi.Outcome.Done -> { shownWallet = o.wallet; sel.clear(); "Bet लग गई" }
                                is BetApi.Outcome.Refused -> o.message
                                is BetApi.Outcome.NoAnswer -> "${o.message}। पता नहीं Bet लगी या नहीं, Passbook देखें।"
                            }
                            // Re-enables Submit once the outcome message is set.
                            busy = false
                        }
                    }
                }
            },
            Modifier.fillMaxWidth().padding(12.dp), enabled = !busy,
            colors = ButtonDefaults.buttonColors(greenBtn, Color.White),
        ) { Text("Submit", fontWeight = FontWeight.Black) }
    }
}
