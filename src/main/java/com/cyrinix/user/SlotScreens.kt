/*
 * Shows the timed-slot play flow: a list of the day's slots, a game grid for the chosen slot, then
 * a bet screen, with every time read as India time. SlotFlow keeps the selected slot and game in
 * two state values, and each back press clears the newest one to step back a stage. SlotList reads
 * the slot times and today's results from Firebase Realtime Database through rememberDbRaw
 * listeners. A 15 s loop refreshes the date key and a tick counter so each row's open state is
 * checked again. A slot stops taking play 5 minutes before its listed time.
 */
package com.cyrinix.user

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay

/** Minutes since midnight now, in India time. */
fun istMinutes(): Int =
    Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

/** Tells whether a slot's result is declared; the pending label blinks. */
@Composable
private fun BlinkLabel(done: Boolean) {
    // A declared result stays fully opaque; a pending one pulses between alpha 1 and 0.2, each
    // half taking 600 ms, with RepeatMode.Reverse.
    val alpha = if (done) 1f else rememberInfiniteTransition(label = "blink")
        .animateFloat(1f, 0.2f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "alpha").value
    Text(if (done) "Result Declared" else "Result Pending", Modifier.alpha(alpha),
        color = if (done) greenBtn else Color(0xFFDC2626), fontWeight = FontWeight.Bold, fontSize = 13.sp)
}

/**
 * Builds today's India date as yyyy-MM-dd; SlotList uses it as the key under each type's results
 * path.
 */
private fun istToday(): String {
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    format.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
    return format.format(Date())
}

/** Minutes since midnight from "HH:MM AM/PM"; a 12 AM jackpot slot counts as the end of the day. */
private fun slotMinutes(t: String, type: SlotType): Int? {
    // Needs two-digit hours and minutes and one whitespace character before AM or PM, so "9:00 AM"
    // and "09:00AM" both give null.
    val re = Regex("^(\\d{2}):(\\d{2})\\s(AM|PM)$", RegexOption.IGNORE_CASE)
    val m = re.find(t.trim()) ?: return null
    var h = m.groupValues[1].toInt()
    val min = m.groupValues[2].toInt()
    val ap = m.groupValues[3].uppercase()
    // Example: "01:30 PM" gives 13 * 60 + 30 = 810 minutes.
    if (ap == "PM" && h != 12) h += 12
    if (ap == "AM" && h == 12) h = 0
    var mins = h * 60 + min
    // "12:00 AM" on a JACKPOT slot becomes 0 + 1440 = 1440, so it sorts and closes at the end of
    // the day rather than at its start.
    if (type == SlotType.JACKPOT && ap == "AM" && h == 0) mins += 24 * 60
    return mins
}

internal fun slotOpen(t: String, type: SlotType): Boolean {
    // A time that can't be parsed never counts as open.
    val mins = slotMinutes(t, type) ?: return false
    val now = istMinutes()
    // Closes 5 minutes early: a slot at 810 (1:30 PM) is open only while now < 805, so until 1:24
    // PM; a JACKPOT 12 AM slot stays open until 11:54 PM.
    return now < (mins - 5)
}

/**
 * Drops everything but uppercase letters and digits, so "10:00 am" and "1000AM" compare equal.
 */
private fun norm(s: String) = s.uppercase().replace(Regex("[^A-Z0-9]"), "")

/** Live value at a database path; holds Loading until the first snapshot arrives. */
@Composable
private fun rememberDbRaw(path: String): State<Any?> {
    // Keyed on path, so a new path starts again at Loading instead of showing the old path's
    // value.
    val state = remember(path) { mutableStateOf<Any?>(Loading) }
    DisposableEffect(path) {
        val ref = FirebaseDatabase.getInstance().getReference(path)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                state.value = snapshot.value
            }

            // A cancelled listener leaves the last value in place; before any value it counts as
            // loaded but absent.
            override fun onCancelled(error: DatabaseError) { if (state.value === Loading) state.value = null }
        }
        ref.addValueEventListener(listener)
        // Removing the listener on dispose, or when the path changes, stops old snapshots from
        // writing into state.
        onDispose { ref.removeEventListener(listener) }
    }
    return state
}

@Composable
internal fun SlotFlow(type: SlotType, wallet: Double?, uid: String, onExit: () -> Unit) {
    var sel by remember { mutableStateOf<String?>(null) }
    var game by remember { mutableStateOf<String?>(null) }
    var alert by remember { mutableStateOf<String?>(null) }
    // Copies of the state values, so the branches below can use them as non-null.
    val slot = sel
    val picked = game
    when {
        slot == null -> {
            BackHandler(onBack = onExit)
            // Clicking a closed slot shows an alert instead of selecting it; slotOpen is checked
            // again at click time, as the row's own open flag can be up to 15 s old.
            SlotList(type, wallet) { t -> if (slotOpen(t, type)) sel = t else alert = "Market Close Today" }
        }
        picked == null -> {
            BackHandler { sel = null }
            SlotGames(type, slot, wallet) { game = it }
        }
        else -> {
            BackHandler { game = null }
            // The lambda lets the bet screen check again whether the slot is still open.
            BetScreen(type.prefix + slot, picked, wallet, false, uid, true, { slotOpen(slot, type) }, { game = null })
        }
    }
    alert?.let { msg ->
        AlertDialog(onDismissRequest = { alert = null },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { alert = null }) { Text("OK") } })
    }
}

@Composable
private fun SlotList(type: SlotType, wallet: Double?, onPlay: (String) -> Unit) {
    // Any map under the type's key overrides the default times.
    val special by rememberDbRaw("appConfig/adminMarkets/specialSlots")
    val specialLoaded = special !== Loading
    val specialMap = (if (specialLoaded) special else null) as? Map<*, *>
    // Because today is state, the date change at midnight re-keys the results listener to the new
    // day's path.
    var today by remember { mutableStateOf(istToday()) }
    val results by rememberDbRaw("results/${type.key}/$today")
    // Bumping tick makes each row's remembered open flag recompute.
    var tick by remember { mutableIntStateOf(0) }
    // refresh the date and the open state every 15 s
    LaunchedEffect(Unit) { while (true) { delay(15000); tick++; today = istToday() } }

    // times: from the special config if set, else the type's defaults
    val raw = specialMap?.get(type.key)
    val times: List<String> = when {
        // A list is taken in order, with null entries dropped.
        raw is List<*> -> raw.filterNotNull().map { it.toString() }
        // A map is ordered by numeric key, with non-numeric keys counted as 0; for example keys
        // "1" and "0" give the "0" time first.
        raw is Map<*, *> -> raw.entries.sortedBy { it.key.toString().toIntOrNull() ?: 0 }
            .mapNotNull { it.value?.toString() }
        // An explicit configured flag with no times for this type means no slots, not the
        // defaults.
        specialMap?.get("configured") == true -> emptyList()
        // Shows nothing while the config is still loading, so the default times don't flash up
        // first.
        !specialLoaded -> emptyList()
        else -> type.defaults
    }
    // Today's results are the map values that are themselves maps; anything else gives an empty
    // list.
    val resArr = (results as? Map<*, *>)?.values?.filterIsInstance<Map<*, *>>() ?: emptyList()

    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop(type.title, wallet)
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each rate pair shows its first string as a label above its second string.
            type.rates.forEach { (a, b) ->
                Column(
                    Modifier.weight(1f).background(Color.White, RoundedCornerShape(14.dp))
                        .border(1.dp, lineGold, RoundedCornerShape(14.dp)).padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) { Text(a, fontSize = 13.sp, color = ink); Text(b, fontWeight = FontWeight.Black, color = topA) }
            }
        }
        if (specialLoaded && times.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("कोई समय सेट नहीं है", color = Color.Gray)
            }
        }
        LazyColumn(contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            itemsIndexed(times) { _, t ->
                val r = resultFor(resArr, type, t)
                // A row counts as declared only when resultFor returned something other than its
                // two placeholders.
                val done = r != "*** - *" && r != "**"
                // Keyed on tick, so the Play button enables or disables itself within 15 s of the
                // clock crossing the cutoff.
                val open = remember(tick, t) { slotOpen(t, type) }
                Column(
                    Modifier.fillMaxWidth().background(panelBg, RoundedCornerShape(16.dp))
                        .border(1.dp, lineGold, RoundedCornerShape(16.dp)).padding(12.dp)
                ) {
                    Row(Modifier.fillMaxWidth()) {
                        Text("$t (${type.abbr})", Modifier.weight(1f), fontWeight = FontWeight.Black, color = ink,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Button(onClick = { onPlay(t) }, enabled = open,
                            shape = RoundedCornerShape(22.dp),
                            colors = ButtonDefaults.buttonColors(topA, Color.White)) { Text("Play", fontWeight = FontWeight.Black) }
                    }
                    Text("Result: $r", Modifier.fillMaxWidth(), fontSize = 14.sp,
                        fontWeight = FontWeight.Black, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(8.dp))
                    BlinkLabel(done)
                }
            }
        }
    }
}

/**
 * Finds the first result whose normalized name equals the type prefix plus the slot time.
 */
internal fun resultFor(res: List<Map<*, *>>, type: SlotType, t: String): String {
    val rr = res.firstOrNull { norm(it["name"]?.toString() ?: "") == norm(type.prefix + t) }
    val v = rr?.get("result")?.toString()?.trim() ?: ""
    // STARLINE results must look like "123-4"; any other value, or no match, gives the "*** - *"
    // placeholder.
    if (type == SlotType.STARLINE) return if (Regex("^\\d{3}-\\d$").matches(v)) v else "*** - *"
    val digits = v.filter { it.isDigit() }
    // Other types keep the last two digits: "123-45" gives "45", while fewer than two digits gives
    // "**".
    return if (digits.length >= 2) digits.takeLast(2) else "**"
}

@Composable
private fun SlotGames(type: SlotType, slot: String, wallet: Double?, onGame: (String) -> Unit) {
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop(type.title + " - " + slot, wallet)
        // Two fixed columns, with the cell builder called once for each index in type.games.
        LazyVerticalGrid(columns = GridCells.Fixed(2), contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp), horizontalArrangement = Arrangement.spacedBy(15.dp)) {
            // SlotGamesItem is built from the list of games and the click callback, then invoked
            // for each index with the grid scope.
            val cell = SlotGamesItem(type.games, onGame)
            items(type.games.size) { cell(this, it) }
        }
    }
}
