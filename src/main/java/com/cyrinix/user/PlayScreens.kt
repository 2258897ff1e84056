/*
 * Holds the shared colours, the top bar every screen uses and the home screen. The bar's back
 * arrow sends a system back through the activity's dispatcher. Whichever BackHandler is active,
 * such as BetScreen's or FundsScreen's, then decides what back does. HomeScreen draws a
 * notifications row, the entries of HOME_ENTRIES two to a row and the market list from the home
 * map. It reports taps only through onOpen with the entry's label, which SignedIn matches to pick
 * a screen.
 */
package com.cyrinix.user

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colours shared by every screen.
val ink = Color(0xFF111827)
/**
 * Also colours the root background, the login title and the status texts.
 */
val topA = Color(0xFF153A86)
val topB = Color(0xFF2563EB)
val topGold = Color(0xFFFACC15)
val pageBg = Color(0xFFF3F6FB)
val greenBtn = Color(0xFF16A34A)
val lineGold = Color(0xFFF5C542)
val panelBg = Color(0xFFFFFBEB)
val avatarSoft = Color(0xFFEFF6FF)

/** A screen's top bar: back arrow (a system back, which the screens' BackHandlers take), title, wallet. */
@Composable
fun PlayTop(title: String, wallet: Double?) {
    // Null when no dispatcher owner is provided, and the arrow then does nothing.
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Row(
        Modifier.fillMaxWidth().background(Brush.horizontalGradient(listOf(topA, topB))).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("←", Modifier.clickable { back?.onBackPressed() }.padding(8.dp), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(title, Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The wallet is hidden while it is null, e.g. before home loads.
        if (wallet != null) Text("₹${money(wallet)}", color = topGold, fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}

/** The screens reached from home, by their entry's label. */
val HOME_ENTRIES = listOf(
    "SG Starline", "SG Jackpot", "My Bids", "Charts", "Funds", "Passbook",
    "Guessing", "Game Rate", "Time Table", "Game Rules", "Settings", "Support",
)

/** Home: the wallet, the bell, one entry a screen, then the markets. */
@Composable
fun HomeScreen(home: Map<*, *>?, wallet: Double?, unread: Int, supportUnread: Int, onOpen: (String) -> Unit) {
    // Non-map entries are dropped; a null home or a missing list gives no markets.
    val markets = (home?.get("markets") as? List<*>)?.mapNotNull { it as? Map<*, *> }.orEmpty()
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("SG700", wallet)
        LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                // Sends "Notifications", a label not in HOME_ENTRIES but matched by SignedIn.
                Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).clickable { onOpen("Notifications") }
                    .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("🔔 Notifications", Modifier.weight(1f), color = ink, fontWeight = FontWeight.Bold)
                    // The badge appears only for a positive count.
                    if (unread > 0) Badge(unread)
                }
            }
            // chunked(2) turns the 12 labels into 6 rows. With an odd count the last cell would
            // still take half the width, since each cell has weight 1.
            items(HOME_ENTRIES.chunked(2)) { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    pair.forEach { label ->
                        Row(Modifier.weight(1f).height(56.dp).background(panelBg, RoundedCornerShape(14.dp))
                            .border(1.dp, lineGold, RoundedCornerShape(14.dp)).clickable { onOpen(label) }.padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(label, Modifier.weight(1f), color = ink, fontWeight = FontWeight.Black)
                            // Only the Support entry carries a badge, for its own unread count.
                            if (label == "Support" && supportUnread > 0) Badge(supportUnread)
                        }
                    }
                }
            }
            items(markets) { m ->
                Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp)) {
                    Text("${m["name"]}", color = ink, fontWeight = FontWeight.Black, fontSize = 16.sp)
                    // A missing time prints as empty, so both missing show only " - ".
                    Text("${m["openText"] ?: ""} - ${m["closeText"] ?: ""}", color = Color(0xFF4B5563), fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun Badge(count: Int) {
    // A red pill holding the count.
    Box(Modifier.background(Color(0xFFDC2626), CircleShape).padding(horizontal = 8.dp, vertical = 2.dp)) {
        Text("$count", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
