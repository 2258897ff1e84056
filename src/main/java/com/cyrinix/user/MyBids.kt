/*
 * Shows a user's bid history and past results as a small stack of screens driven by two pieces of
 * state: the chosen section and, for bid lists, the chosen market group. Bids come from one
 * callable cloud function. It runs when a bid section opens or the shared refresh value changes,
 * and the result is filtered and grouped on the device for each section. Result screens instead
 * listen live to a Realtime Database node for one India-time day, and match each configured slot
 * name to a declared result by a normalised key. Back presses walk up the stack one level at a
 * time.
 */
package com.cyrinix.user

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException

/**
 * Every date key and shown date uses this zone, so the day boundary follows India time whatever
 * the device zone is.
 */
private val IST = TimeZone.getTimeZone("Asia/Kolkata")
/**
 * Builds the database key for the day that is daysAgo before today: 0 gives today's yyyy-MM-dd and
 * 1 gives yesterday's. Calendar.add rolls across month and year ends.
 */
private fun dayKey(daysAgo: Int): String {
    val c = Calendar.getInstance(IST).apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = IST }
    return f.format(c.time)
}
/**
 * Uses the same day arithmetic as dayKey but a readable pattern, so the header always names the
 * same day that is being read.
 */
private fun dayShow(daysAgo: Int): String {
    val c = Calendar.getInstance(IST).apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
    val f = SimpleDateFormat("dd MMM yyyy", Locale.US).apply { timeZone = IST }
    return f.format(c.time)
}
/** Uppercase, SUPREME → SUPREM, and drop everything except A-Z/0-9 so market names compare loosely. */
internal fun normKey(s: String): String {
    // Example: "Supreme-Day" and "suprem day" both reduce to "SUPREMDAY".
    var r = s.uppercase()
    r = r.replace("SUPREME", "SUPREM")
    return r.replace(Regex("[^A-Z0-9]"), "")
}


@Composable
fun MyBidsFlow(home: Map<*, *>?, wallet: Double?, onExit: () -> Unit) {
    // A null part means the top menu is showing.
    var part by remember { mutableStateOf<BidsPart?>(null) }
    var group by remember { mutableStateOf<String?>(null) }
    // Null means not loaded yet, which the group screen shows as a spinner. The one list serves
    // all three bid sections, so switching between them needs no new fetch.
    var bids by remember { mutableStateOf<List<Map<*, *>>?>(null) }
    var loadErr by remember { mutableStateOf("") }
    val p = part
    val refresh = LocalRefresh.current

    // The first three parts are bid lists; they are fetched once per refresh tick.
    val loadKey = remember { mutableIntStateOf(-1) }
    // Restarts when the part or the refresh value changes. It fetches only for bid parts, and only
    // when nothing is loaded or refresh has moved since the last fetch.
    LaunchedEffect(p, refresh) {
        if (p != null && p.ordinal <= 2 && (bids == null || loadKey.intValue != refresh)) {
            // Recorded before the call. A failed call leaves bids null, so reopening a bid part
            // tries again.
            loadKey.intValue = refresh
            loadErr = ""
            try {
                // The reply is read as a map whose "bids" entry is a list. Entries that are not
                // maps are dropped.
                val v = FirebaseFunctions.getInstance("asia-southeast1").getHttpsCallable("sg700UserData")
                    .call(mapOf("view" to "bids")).await().data as? Map<*, *>
                // A missing or malformed list becomes empty, so the group screen shows its empty
                // message instead of spinning.
                bids = (v?.get("bids") as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: emptyList()
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { loadErr = "आपकी bets नहीं पढ़ पाए: ${e.message ?: ""}" }
        }
    }

    // Back steps out one level: entries → groups → menu → exit.
    when {
        // Only the BackHandler in the branch now composed is active, so each level sets its own
        // back step.
        p == null -> { BackHandler { onExit() }; BidsMenu(wallet) { part = it } }
        p.ordinal <= 2 && group == null ->
            { BackHandler { part = null }; BidGroups(p, bids, loadErr, wallet) { group = it } }
        // group!! holds here because the branch above catches a null group.
        p.ordinal <= 2 -> { BackHandler { group = null }; BidEntries(p, group!!, bids ?: emptyList(), wallet) }
        else -> { BackHandler { part = null }; ResultHistory(p, home, wallet) }
    }
}

/**
 * Lists every BidsPart in declaration order. Tapping one sets the part in MyBidsFlow.
 */
@Composable private fun BidsMenu(wallet: Double?, onPick: (BidsPart) -> Unit) {
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("My Bids", wallet)
        LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(BidsPart.values().toList()) { p ->
                Box(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).clickable { onPick(p) }.padding(18.dp)) {
                    Text(p.title, fontWeight = FontWeight.Bold, color = ink)
                }
            }
        }
    }
}

/**
 * Does a case-insensitive prefix test. Any market that is neither starline nor jackpot, including
 * an unknown one, falls into the remaining section.
 */
internal fun inPart(part: BidsPart, market: String): Boolean {
    val m = market.uppercase()
    return when (part) {
        BidsPart.STAR_BIDS -> m.startsWith("SG STARLINE")
        BidsPart.JACK_BIDS -> m.startsWith("SG JACKPOT")
        else -> !m.startsWith("SG STARLINE") && !m.startsWith("SG JACKPOT")
    }
}
/**
 * Example: "sg starline 10:00 am" under STAR_BIDS becomes "10:00 AM". Game bids keep their full
 * uppercased name as the group.
 */
internal fun groupName(part: BidsPart, market: String): String {
    if (part == BidsPart.GAME_BIDS) return market.uppercase()
    val m = market.uppercase()
    return m.removePrefix("SG STARLINE ").removePrefix("SG JACKPOT ")
}

/**
 * The error check comes before the spinner check because a failed fetch leaves bids null.
 */
@Composable private fun BidGroups(part: BidsPart, bids: List<Map<*, *>>?, err: String, wallet: Double?, onPick: (String) -> Unit) {
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop(part.title, wallet)
        val list = bids
        when {
            err.isNotEmpty() -> Text(err, color = Color(0xFFDC2626), modifier = Modifier.padding(20.dp))
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = topA) }
            else -> {
                val mine = list.filter { inPart(part, it["market"].toString()) }
                // groupBy keeps groups in the order their first bid appears in the list.
                val groups = mine.groupBy { groupName(part, it["market"].toString()) }.toList()
                if (groups.isEmpty()) Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text(if (part == BidsPart.GAME_BIDS) "आपने अभी किसी Main Market में bet नहीं लगाई है।" else "अभी कोई Bet नहीं है", color = Color.Gray, textAlign = TextAlign.Center) }
                else LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The tapped group key is passed back, and BidEntries filters against that
                    // same key.
                    items(groups) { g ->
                        Box(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).clickable { onPick(g.first) }.padding(16.dp)) {
                            Text(g.first, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ink)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Repeats the filtering from BidGroups, so its entries are exactly the bids that formed the group.
 */
@Composable private fun BidEntries(part: BidsPart, group: String, bids: List<Map<*, *>>, wallet: Double?) {
    // Remembered so the formatter is not rebuilt on each recomposition. It shows a 12-hour time
    // with am/pm in India time.
    val fmt = remember { SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale("en", "IN")).apply { timeZone = IST } }
    val entries = bids.filter { inPart(part, it["market"].toString()) && groupName(part, it["market"].toString()) == group }
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("$group - Bids", wallet)
        LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(entries) { b ->
                val ts = b["timestamp"]
                // A numeric timestamp is read as epoch milliseconds. Anything else is shown as its
                // string, which is "null" when the key is absent.
                val dateTxt = if (ts is Number) fmt.format(Date(ts.toLong())) else ts.toString()
                // Only a boolean true counts as won, and it picks green over red for the amount.
                val won = b["isWon"] == true
                Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
                    Text(b["market"].toString(), fontWeight = FontWeight.Bold, color = ink)
                    Text(dateTxt, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(b["type"].toString(), fontWeight = FontWeight.Bold, color = ink)
                        Text("Number: ${b["number"] ?: ""}", color = ink)
                        Text("₹${b["amount"] ?: 0}", fontWeight = FontWeight.Bold, color = if (won) Color(0xFF2E7D32) else Color(0xFFD32F2F))
                    }
                }
            }
        }
    }
}

/**
 * When disabled, the button turns gray and ignores taps.
 */
@Composable private fun DayButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(Modifier.size(44.dp).background(if (enabled) topA else Color(0xFFD1D5DB), RoundedCornerShape(12.dp)).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable private fun ResultHistory(part: BidsPart, home: Map<*, *>?, wallet: Double?) {
    var daysAgo by remember { mutableIntStateOf(0) }
    // This string is the database path segment, the key into the slot config and the key matched
    // against SlotType.
    val kind = when (part) { BidsPart.STAR_RES -> "starline"; BidsPart.JACK_RES -> "jackpot"; else -> "game" }
    // Results of the selected day, reset to "loading" whenever the day changes.
    var dayMap by remember(daysAgo) { mutableStateOf<Map<*, *>?>(null) }
    // Holds the special-slot config. It stays null for main-game results because no listener is
    // attached then.
    var slotsCfg by remember { mutableStateOf<Map<*, *>?>(null) }
    // Keyed on kind and daysAgo, so changing the day removes the old listener and attaches to the
    // new day's node. A missing node gives an empty map, which ends the spinner and shows masked
    // results. onCancelled changes nothing, so dayMap keeps its last value.
    DisposableEffect(kind, daysAgo) {
        val ref = FirebaseDatabase.getInstance().getReference("results/$kind/${dayKey(daysAgo)}")
        val l = object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) { dayMap = s.getValue() as? Map<*, *> ?: emptyMap<Any?, Any?>() }
            override fun onCancelled(e: DatabaseError) {}
        }
        ref.addValueEventListener(l)
        onDispose { ref.removeEventListener(l) }
    }
    // Starline/Jackpot slot times come from the admin config.
    if (kind != "game") {
        // The Unit key subscribes once for as long as this screen stays composed.
        DisposableEffect(Unit) {
            val ref = FirebaseDatabase.getInstance().getReference("appConfig/adminMarkets/specialSlots")
            val l = object : ValueEventListener {
                override fun onDataChange(s: DataSnapshot) { slotsCfg = s.getValue() as? Map<*, *> }
                override fun onCancelled(e: DatabaseError) {}
            }
            ref.addValueEventListener(l)
            onDispose { ref.removeEventListener(l) }
        }
    }

    // Only map-valued children count as results. Their keys are ignored, and the "name" field is
    // used for matching.
    val resultsList: List<Map<*, *>> = (dayMap ?: emptyMap<Any, Any>()).values.mapNotNull { it as? Map<*, *> }

    // Game slots are the home markets; special slots fall back to the built-in defaults until the admin configures them.
    val slotList: List<String> = if (kind == "game") {
        (home?.get("markets") as? List<*>)
            ?.mapNotNull { (it as? Map<*, *>)?.get("name")?.toString() } ?: emptyList()
    } else {
        // The config for a kind may be a list or a map of slot names. The built-in defaults are
        // used only while "configured" is not true, so a configured but empty kind shows the
        // no-times message.
        when (val v = slotsCfg?.get(kind)) {
            is List<*> -> v.mapNotNull { it?.toString() }
            is Map<*, *> -> v.values.mapNotNull { it?.toString() }
            else -> if (slotsCfg?.get("configured") != true) SlotType.values().first { it.key == kind }.defaults else emptyList()
        }
    }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop(part.title, wallet)
        Row(Modifier.fillMaxWidth().background(Color.White).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Allows stepping back at most 30 days. The forward button is disabled at today.
            DayButton("‹", daysAgo < 30) { daysAgo++ }            // ‹ = pichle din
            Text(dayShow(daysAgo), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = ink)
            DayButton("›", daysAgo > 0) { daysAgo-- }              // › = agla din (aaj tak)
        }
        when {
            // Shows a spinner until the day's first snapshot arrives. Because dayMap is remembered
            // per daysAgo, it resets to null on every day change.
            dayMap == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = topA) }
            slotList.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("कोई समय सेट नहीं है", color = Color.Gray) }
            else -> LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(slotList) { us ->
                    val res = resultHistoryResult(kind, resultsList, us)
                    Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(us, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = ink)
                        // An asterisk means the result is still masked, so the text is gray.
                        Text(res, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = if (res.contains("*")) Color.Gray else topA)
                    }
                }
            }
        }
    }
}

// Result shown for one slot: matched by normalised market name, masked with '*' when not declared yet.
fun resultHistoryResult(kind: String, results: List<Map<*, *>>, slot: String): String {
    // Example: the starline slot "10:00 AM" becomes "SG STARLINE 10:00 AM" and looks for a
    // result whose name normalises to "SGSTARLINE1000AM".
    val full = if (kind == "game") slot else (if (kind == "starline") "SG STARLINE " else "SG JACKPOT ") + slot
    val nk = normKey(full)
    val row = results.firstOrNull { normKey(it["name"]?.toString().orEmpty()) == nk }
    val out = row?.get("result")?.toString()?.trim().orEmpty()
    return (if (out.isNotEmpty()) {
        // Jackpot shows the last two digits: "12-34" gives "34", and a result with no digits
        // is masked as "**". Other kinds turn underscores into hyphens, so "123_45_678"
        // becomes "123-45-678".
        if (kind == "jackpot") {
            val digits = out.filter { it.isDigit() }
            digits.takeLast(2).ifEmpty { "**" }
        } else out.replace('_', '-')
    } else when (kind) { "game" -> "***-**-***"; "starline" -> "***-*"; else -> "**" })
}
