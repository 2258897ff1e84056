/*
 * Shows the user's wallet transaction history. A callable cloud function returns passbook entries
 * as untyped maps, which are shown ten per page with a previous/next footer. The fetch runs again
 * each time the LocalRefresh value changes; it clears any old error and pulls the page back if the
 * list got shorter. Each entry is drawn by a card that picks its title, detail, status and time
 * label from the entry's kind, and its colour and sign from its delta. money and whenText format
 * the amounts and times on these cards.
 */
package com.cyrinix.user

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.functions.FirebaseFunctions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException

/**
 * Null or non-numeric values print as 0.00. Locale.US keeps a dot as the decimal separator, so
 * 1234.5 becomes "1234.50".
 */
fun money(v: Any?) = String.format(Locale.US, "%.2f", (v as? Number)?.toDouble() ?: 0.0)

/**
 * Zero or negative times count as not recorded. Other times are always formatted in the
 * Asia/Kolkata zone, so the text does not depend on the device's zone.
 */
fun whenText(ms: Long): String {
    if (ms <= 0L) return "Time not recorded"
    val fmt = SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale("en", "IN"))
    fmt.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
    return fmt.format(Date(ms))
}

@Composable
fun PassbookScreen(wallet: Double?, onBack: () -> Unit) {
    BackHandler { onBack() }
    // Null means still loading and an empty list means loaded with no entries; the when below
    // needs that difference.
    var rows by remember { mutableStateOf<List<Map<*, *>>?>(null) }
    // An empty string means no error. A non-empty error is shown instead of the rows, even if rows
    // remain from an earlier load.
    var error by remember { mutableStateOf("") }
    // Zero-based index into pages of ten rows.
    var page by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    // When the key changes, the running call is cancelled. CancellationException is rethrown below
    // so that a cancelled fetch is not shown as an error.
    LaunchedEffect(LocalRefresh.current) {
        error = ""
        try {
            val d = FirebaseFunctions.getInstance("asia-southeast1")
                .getHttpsCallable("sg700UserData")
                .call(mapOf("view" to "passbook"))
                .await().data as? Map<*, *>
            // Non-map items are dropped, and a missing list becomes empty rather than null, so the
            // spinner stops. For the clamp: with 25 rows the last page index is (25-1)/10 = 2, so
            // page 5 drops to 2; with 0 rows (0-1)/10 truncates to 0.
            rows = (d?.get("entries") as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
            // A shorter list keeps the page within it.
            page = minOf(page, maxOf(0, (rows!!.size - 1) / 10))
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { error = "History नहीं खुली: ${e.message ?: ""}" }
    }

    // page बदलने पर ऊपर से शुरू
    LaunchedEffect(page) { listState.scrollToItem(0) }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("Transaction History", wallet)
        val list = rows
        when {
            // The error is checked first, so a failed refresh hides the list.
            error.isNotEmpty() -> Text(error, Modifier.padding(20.dp), color = Color(0xFFDC2626))
            list == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = topA)
            }
            list.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("No Transaction History Found", color = Color.Gray)
            }
            else -> {
                // Rounds up: 25 rows give 34/10 = 3 pages.
                val pageCount = (list.size + 9) / 10
                // With 25 rows, page 2 drops 20 rows and takes the remaining 5.
                val pageItems = list.drop(page * 10).take(10)
                LazyColumn(
                    Modifier.weight(1f), state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(pageItems) { e -> EntryCard(e) }
                }
                // ── page footer: ‹ PREV · page / total · NEXT › ──
                Row(
                    Modifier.fillMaxWidth().background(Color.White).padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each button is disabled at its end, which keeps page within 0..pageCount-1.
                    // Every change to page also sets off the scroll-to-top effect.
                    PageButton("‹ PREV", page > 0) { page-- }
                    Text("${page + 1} / $pageCount", color = ink, fontWeight = FontWeight.Bold)
                    PageButton("NEXT ›", page < pageCount - 1) { page++ }
                }
            }
        }
    }
}

@Composable
private fun PageButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the box turns gray and clickable ignores taps.
    Box(
        Modifier
            .background(if (enabled) topA else Color(0xFFD1D5DB), RoundedCornerShape(12.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 18.dp, vertical = 10.dp)
    ) { Text(text, color = Color.White, fontWeight = FontWeight.Bold) }
}

@Composable
private fun EntryCard(e: Map<*, *>) {
    // Missing fields become empty strings. Any kind not matched below is shown as an admin debit.
    val kind = e["kind"]?.toString() ?: ""
    // Only a positive delta counts as a credit. A zero, missing or non-numeric delta shows in red
    // with a minus sign.
    val pos = ((e["delta"] as? Number)?.toDouble() ?: 0.0) > 0
    val market = e["market"]?.toString() ?: ""
    val side = e["side"]?.toString() ?: ""

    // kind के हिसाब से title / detail / status
    val (title, sub1, sub2) = when (kind) {
        "DEPOSIT" -> Triple("💳 Credit by UPI Money", "Deposit: ₹${money(e["amount"])}", "✓ Accepted")
        "ADMIN_ADD" -> Triple("➕ Credit by Admin", "Admin Added: ₹${money(e["amount"])}", "✓ Admin Adjustment")
        "WITHDRAW" -> Triple("💸 Debit by Withdrawal", "Withdrawal: ₹${money(e["amount"])}", "✓ Accepted")
        "BET" -> Triple(
            "$market – $side",
            "${e["game"]} · Played: ${e["played"]} · Bet: ₹${money(e["amount"])}",
            "Debit by Game Play",
        )
        "WIN" -> Triple(
            "🎉 You Won – $market $side",
            "${e["game"]} · Pass: ${e["played"]} · Bet: ₹${money(e["bet"])}",
            "Congratulations! Winning Credited ✓",
        )
        else -> Triple("➖ Debit by Admin", "Admin Minus: ₹${money(e["amount"])}", "✓ Admin Adjustment")
    }

    // Unknown kinds get the debit label, in line with the admin-debit title chosen above.
    val timeLabel = when (kind) {
        "BET" -> "Bet Time: "
        "DEPOSIT", "WIN", "ADMIN_ADD" -> "Credit Time: "
        else -> "Debit Time: "
    }

    val col = if (pos) Color(0xFF16A34A) else Color(0xFFDC2626)
    val sign = if (pos) "+" else "−"
    Row(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))
            .border(1.dp, Color(0xFFE2E5F0), RoundedCornerShape(14.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // The coloured strip on the left is at least 120dp tall. Only its left corners are
        // rounded, so it matches the card's outer shape.
        Box(
            Modifier.width(5.dp).heightIn(min = 120.dp).background(
                col, RoundedCornerShape(topStart = 14.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 14.dp),
            )
        )
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The figure is the entry's amount, not its delta; only the sign and colour come
                // from the delta. For example, delta -50 with amount 50 shows "−₹50.00" in red.
                Text("$sign₹${money(e["amount"])}", color = col, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
            Text(sub1, Modifier.padding(top = 4.dp), color = Color(0xFF374151), fontSize = 13.sp)
            // at is read as epoch milliseconds; if it is absent, the time reads "Time not
            // recorded".
            Text(timeLabel + whenText((e["at"] as? Number)?.toLong() ?: 0L),
                Modifier.padding(top = 2.dp), color = Color.Gray, fontSize = 12.sp)
            // Missing balances print as 0.00, like every other money value.
            Text("Previous ₹${money(e["previous"])} · Balance ₹${money(e["current"])}",
                Modifier.padding(top = 2.dp), color = topA, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text(sub2, Modifier.padding(top = 2.dp),
                color = if (kind == "WIN") Color(0xFF16A34A) else Color(0xFF6B7280), fontSize = 12.sp)
        }
    }
}
