/*
 * Renders a chart browser that moves between a menu, a market list and result tables, all driven
 * by one ChartView state held in ChartsFlow. ChartsHome and ChartMarkets only report the chosen
 * view through callbacks, and ChartsFlow swaps the screen and installs a BackHandler that steps
 * back one level. ChartTable builds a request map, fetches the chart from a Firebase callable
 * function and lays out the returned weeks or rows as a grid that scrolls sideways. Column widths
 * and header styling come from the response's style map through ChartStyle, while HeadCell and
 * Pill are shared small cells.
 */
package com.cyrinix.user

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.CancellationException

/**
 * Fixed day keys: game rows look up each week's panels by exactly these strings, and they also
 * serve as headers when the response has no days list.
 */
private val DAYS = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")

@Composable
fun ChartsFlow(home: Map<*, *>?, wallet: Double?, onExit: () -> Unit) {
    // Held with remember, so the current screen lasts only while this composable stays in the
    // composition. Each branch installs its own BackHandler, so back always goes up one level, and
    // only Home hands control to onExit.
    var view by remember { mutableStateOf<ChartView>(ChartView.Home) }
    when (val v = view) {
        ChartView.Home -> { BackHandler { onExit() }; ChartsHome(wallet) { view = it } }
        // The jodi flag picked on the list travels inside ChartView.Market into ChartTable. There
        // it sets the request's jodi field and decides whether panel digits are drawn, while slot
        // charts always pass false.
        ChartView.Markets -> { BackHandler { view = ChartView.Home }; ChartMarkets(home, wallet) { nm, jd -> view = ChartView.Market(nm, jd) } }
        is ChartView.Market -> { BackHandler { view = ChartView.Markets }; ChartTable(mapOf("type" to "game", "market" to v.name), "${v.name} CHART", v.jodi, wallet) }
        is ChartView.Slots -> { BackHandler { view = ChartView.Home }; ChartTable(mapOf("type" to v.type), if (v.type == "starline") "STARLINE CHART" else "JACKPOT CHART", false, wallet) }
    }
}

@Composable
private fun ChartsHome(wallet: Double?, onOpen: (ChartView) -> Unit) {
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("Game Chart", wallet)
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each entry pairs an icon glyph, a title and subtitle pair, and the view to open on
            // tap.
            listOf(
                Triple("▥", "Matka Chart" to "Jodi and Panel chart Result", ChartView.Markets),
                Triple("★", "Starline Chart" to "Starline Chart Date Time wise", ChartView.Slots("starline")),
                Triple("♜", "Jackpot Chart" to "Jackpot Chart Date Time wise", ChartView.Slots("jackpot")),
            ).forEach { (ic, tt, v) ->
                Row(
                    Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp))
                        .border(1.dp, Color(0xFFE2E5F0), RoundedCornerShape(16.dp))
                        .clickable { onOpen(v) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(46.dp).background(Color(0xFFE6F0FF), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text(ic, color = topA, fontSize = 20.sp) }
                    // The weight(1f) makes the text column take all remaining width, which pushes
                    // the arrow to the right edge.
                    Column(Modifier.padding(start = 12.dp).weight(1f)) {
                        Text(tt.first, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(tt.second, color = Color(0xFF6B7280), fontSize = 13.sp)
                    }
                    Text("›", color = Color(0xFF9CA3AF), fontSize = 24.sp)
                }
            }
        }
    }
}

@Composable
private fun ChartMarkets(home: Map<*, *>?, wallet: Double?, onPick: (String, Boolean) -> Unit) {
    // Reads home["markets"] as a list of maps and keeps each name as a string. A null home or a
    // missing list gives an empty list, and entries that are not maps or have no name are dropped.
    val markets = ((home?.get("markets") as? List<*>) ?: emptyList<Any>())
        .mapNotNull { (it as? Map<*, *>)?.get("name")?.toString() }
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("Game Chart List", wallet)
        Row(Modifier.fillMaxWidth().background(topA).padding(horizontal = 16.dp, vertical = 10.dp)) {
            Text("Game Name", color = topGold, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The fixed 80dp header widths match the 80dp boxes in each row, which keeps the VIEW
            // pills under their headings.
            Text("Jodi", color = topGold, fontWeight = FontWeight.Bold, modifier = Modifier.width(80.dp), textAlign = TextAlign.Center)
            Text("Panel", color = topGold, fontWeight = FontWeight.Bold, modifier = Modifier.width(80.dp), textAlign = TextAlign.Center)
        }
        LazyColumn(contentPadding = PaddingValues(vertical = 6.dp)) {
            items(markets) { name ->
                Row(
                    Modifier.fillMaxWidth().background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(name, color = ink, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The left pill opens the jodi-only chart (true) and the right one opens the
                    // panel chart (false).
                    Box(Modifier.width(80.dp), contentAlignment = Alignment.Center) { Pill("VIEW") { onPick(name, true) } }
                    Box(Modifier.width(80.dp), contentAlignment = Alignment.Center) { Pill("VIEW") { onPick(name, false) } }
                }
            }
        }
    }
}

@Composable
fun Pill(text: String, onClick: () -> Unit) {
    // The fixed 72dp width fits inside the 80dp column boxes used by ChartMarkets.
    Box(
        Modifier.width(72.dp).background(greenBtn, RoundedCornerShape(18.dp))
            .clickable { onClick() }.padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun ChartTable(request: Map<String, String>, title: String, jodi: Boolean, wallet: Double?) {
    // Both states are keyed on request, and Compose compares keys with equals. An equal map built
    // again on recomposition keeps them, while a different market or type resets data to null and
    // brings the spinner back.
    var data by remember(request) { mutableStateOf<Map<*, *>?>(null) }
    var err by remember(request) { mutableStateOf("") }
    val refresh = LocalRefresh.current
    // Reruns when the request or the LocalRefresh value changes. err is cleared but data is not,
    // so a refresh keeps the old grid visible until the new result replaces it.
    LaunchedEffect(request, refresh) {
        err = ""
        // CancellationException is rethrown so that an effect cancelled by a key change or by
        // leaving the screen ends quietly instead of showing the error text. Any other failure
        // shows its message.
        try {
            // Sends the request plus view=chart and jodi as the text "true" or "false". For
            // example, a jodi pick on market X sends type=game, market=X, view=chart, jodi=true.
            val res = FirebaseFunctions.getInstance("asia-southeast1").getHttpsCallable("sg700UserData")
                .call(request + ("view" to "chart") + ("jodi" to jodi.toString())).await()
            data = res.data as? Map<*, *>
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { err = "Chart नहीं खुला: ${e.message ?: ""}" }
    }
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop(title, wallet)
        val chart = data
        // An error takes precedence over both loading and data, and the spinner shows while data
        // is still null.
        if (err.isNotEmpty()) { Text(err, Modifier.padding(20.dp), color = Color(0xFFDC2626)) }
        else if (chart == null) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = topA) } }
        else BoxWithConstraints(Modifier.fillMaxSize()) {
            val st = ChartStyle(chart["style"] as? Map<*, *>)
            val isGame = request["type"] == "game"
            val weeks = ((chart["weeks"] as? List<*>) ?: emptyList<Any>()).filterIsInstance<Map<*, *>>()
            val rows = ((chart["rows"] as? List<*>) ?: emptyList<Any>()).filterIsInstance<Map<*, *>>()
            // Game charts take headers from the response's days list and fall back to DAYS, while
            // slot charts use the slots list or no columns at all.
            val cols: List<String> = if (isGame) (chart["days"] as? List<*>)?.map { it.toString() } ?: DAYS
                else (chart["slots"] as? List<*>)?.map { it.toString() } ?: emptyList()
            // When st.fill is set, the width left after the date column is split evenly but never
            // drops below st.cellMin. With maxWidth 400dp, dateW 80dp and 7 columns, each cell is
            // about 45.7dp, while 10 columns with cellMin 40dp give 40dp and the grid overflows
            // into the horizontal scroll. maxOf(1, ...) avoids dividing by zero when there are no
            // columns.
            val cellW = if (st.fill) maxOf(st.cellMin, (maxWidth - st.dateW) / maxOf(1, cols.size)) else st.cellMin
            // Header and body share one horizontal scroll, so the columns stay aligned when
            // scrolled sideways. Vertical scrolling happens only inside the LazyColumn, so the
            // header stays in place.
            Column(Modifier.fillMaxSize().horizontalScroll(scroll)) {
                Row(Modifier.background(st.headBg)) {
                    HeadCell("Date", st.dateW, st)
                    cols.forEach { HeadCell(it, cellW, st) }
                }
                LazyColumn {
                    if (isGame) items(weeks) { week ->
                        Row {
                            Box(Modifier.width(st.dateW).padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                                Text(week["date"]?.toString() ?: "", color = st.headText, fontSize = st.headFont, fontWeight = FontWeight.Bold)
                            }
                            val pnls = week["panels"] as? Map<*, *>
                            // Body cells walk DAYS, not cols, and look up each key in the week's
                            // panels map. A missing day shows ** for jodi and *** for panel.
                            DAYS.forEach { d ->
                                val p = pnls?.get(d) as? Map<*, *>
                                val jo = p?.get("jodi")?.toString() ?: "**"
                                Column(Modifier.width(cellW).padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Panel digits are drawn above the jodi only when jodi is
                                    // false.
                                    if (!jodi) Text(p?.get("panel")?.toString() ?: "***", fontSize = st.headFont, fontWeight = FontWeight.Bold)
                                    Text(jo, fontSize = st.headFont, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    } else items(rows) { row ->
                        Row {
                            Box(Modifier.width(st.dateW).padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                                Text(row["date"]?.toString() ?: "", color = st.headText, fontSize = st.headFont, fontWeight = FontWeight.Bold)
                            }
                            // Each row draws one cell per entry in its own slots list, in list
                            // order. An entry that is not a map, or has no result, shows **.
                            val slots = row["slots"] as? List<*> ?: emptyList<Any>()
                            slots.forEach { slot ->
                                val sl = slot as? Map<*, *>
                                Text(sl?.get("result")?.toString() ?: "**", fontSize = st.headFont,
                                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                                    modifier = Modifier.width(cellW).padding(vertical = 6.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun HeadCell(text: String, w: Dp, st: ChartStyle) {
    // Header cells use 8dp vertical padding against 6dp in body cells, and they take the same
    // width as the body column below them.
    Text(text, color = st.headText, fontSize = st.headFont, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center, modifier = Modifier.width(w).padding(vertical = 8.dp))
}
