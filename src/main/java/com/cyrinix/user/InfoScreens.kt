/*
 * Defines four back-aware Compose screens: a fixed table of game rates, a market time table built
 * from loosely typed home data, a placeholder rules page and notification switches stored in
 * preferences. Each screen registers a BackHandler with its onBack callback, then stacks a PlayTop
 * header above its body. The private InfoCard and SectionHead helpers give every screen the same
 * card and heading style. Only SettingsScreen keeps state, and it writes that state straight
 * through to SharedPreferences.
 */
package com.cyrinix.user

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The content lambda runs in ColumnScope, so callers can use Modifier.weight inside a card.
 * Background and border share the 16dp shape so the border follows the rounded corners, and
 * padding comes last so content sits inside the border.
 */
@Composable private fun InfoCard(content:@Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).border(1.dp, Color(0xFFE2E5F0), RoundedCornerShape(16.dp)).padding(14.dp), content = content)
}
/**
 * Background is applied before padding, so the coloured strip includes the 10dp inset around the
 * text.
 */
@Composable private fun SectionHead(text:String) { Box(Modifier.fillMaxWidth().background(topA, RoundedCornerShape(12.dp)).padding(10.dp), contentAlignment = Alignment.Center) { Text(text, color = topGold, fontWeight = FontWeight.Black, fontSize = 16.sp) } }
/**
 * BackHandler routes the system back gesture to onBack while this screen is composed.
 */
@Composable fun GameRateScreen(wallet:Double?, onBack:()->Unit) { BackHandler(onBack = onBack)
    // Each group pairs a card title with rows of label and rate text. The rates are fixed strings
    // shown as written, so "10 = 95" is never computed.
    val groups = listOf("Main Market Rates" to listOf("Single Digit" to "10 = 95", "Jodi" to "10 = 950", "SP Pana" to "10 = 1500", "DP Pana" to "10 = 3000", "TP Pana" to "10 = 5000", "Half Sangam" to "10 = 10000", "Full Sangam" to "10 = 100000"), "SG Starline Rates" to listOf("Single Digit" to "10 = 100", "SP Pana" to "10 = 1500", "DP Pana" to "10 = 3000"), "SG Jackpot Rates" to listOf("Jodi" to "10 = 1000"))
    // A divider follows every row, including the last one in a card. The rates note comes last.
    Column(Modifier.fillMaxSize().background(pageBg)) { PlayTop("Game Rate", wallet); LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { items(groups) { group -> InfoCard { SectionHead(group.first); group.second.forEach { row -> Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) { Text(row.first, color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f)); Text(row.second, color = topA, fontWeight = FontWeight.Black, fontSize = 16.sp) }; Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFEEF0F6))) } } } ; item(content = ComposableSingletons.ratesNoteItem) } }
}
/**
 * A null home, a non-list "markets" value or non-map entries all drop out, which leaves an empty
 * list rather than an error.
 */
@Composable fun TimeTableScreen(home:Map<*,*>?, wallet:Double?, onBack:()->Unit) { BackHandler(onBack = onBack); val markets = (home?.get("markets") as? List<*>)?.mapNotNull { it as? Map<*,*> }.orEmpty()
    // A heading is added whenever a market's section differs from the previous one, so input must
    // be grouped by section. For sections DAY, DAY, NIGHT, DAY the headings are DAY, NIGHT, DAY. A
    // blank section matches the initial "" and gets no heading. Only "DAY MARKET" gets the sun
    // icon. Missing name or time keys print as "null". An empty list shows loadingItem after the
    // header.
    Column(Modifier.fillMaxSize().background(pageBg)) { PlayTop("Time Table", wallet); LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { item(content = ComposableSingletons.headerItem); var lastSection = ""; markets.forEach { m -> val sec = m["section"]?.toString().orEmpty(); if (sec != lastSection) { item { SectionHead((if (sec == "DAY MARKET") "🌞 " else "🌙 ") + sec + " ⏰") }; lastSection = sec }; item { InfoCard { Text("⭐ ${m["name"]}", color = ink, fontWeight = FontWeight.Bold, fontSize = 16.sp); Text("⏰ ${m["openText"]} - ${m["closeText"]}", color = Color(0xFF4B5563), modifier = Modifier.padding(top = 4.dp)) } } }; if (markets.isEmpty()) item(content = ComposableSingletons.loadingItem) } }
}
/**
 * The body is one fixed centred message, with no data or state.
 */
@Composable fun GameRulesScreen(wallet:Double?, onBack:()->Unit) { BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(pageBg)) { PlayTop("Game Rules", wallet); Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text("Game Rules जल्द ही यहाँ दिखेंगे।", color = Color(0xFF6B7280), fontSize = 16.sp, textAlign = TextAlign.Center) } }
}
/**
 * Each toggle key is a preference name in the private "star700_settings" file. A key that was
 * never saved reads as true.
 */
@Composable fun SettingsScreen(onBack:()->Unit) { BackHandler(onBack = onBack); val context = LocalContext.current; val pref = context.getSharedPreferences("star700_settings", Context.MODE_PRIVATE); val toggles = listOf("game" to "Game Notification", "main" to "Main Notification", "sgStarline" to "SG Starline Notification", "sgJackpot" to "SG JackPot Notification")
    // remember runs once per loop position, so the toggle list must keep a fixed order. Each
    // change updates the switch first, then apply() saves the value without blocking. PlayTop gets
    // null for the wallet here.
    Column(Modifier.fillMaxSize().background(pageBg)) { PlayTop("Setting", null); Column(Modifier.padding(14.dp)) { Text("Notification Setting", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(bottom = 10.dp)); InfoCard { toggles.forEach { t -> var on by remember { mutableStateOf(pref.getBoolean(t.first, true)) }; Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Text(t.second, color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f)); Switch(checked = on, onCheckedChange = { on = it; pref.edit().putBoolean(t.first, it).apply() }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF2563EB))) } } } } }
}
