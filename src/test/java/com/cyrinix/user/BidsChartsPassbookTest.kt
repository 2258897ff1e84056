/*
 * Tests My Bids, result history, charts and the passbook. Before each test, a signed-in user is
 * set up with wallet 500 and one KALYAN market. serveData replaces the user-data function with a
 * lambda on the request map. Tests either start at home and walk with tap and TestBackend.back, or
 * mount one screen with startWithRefresh and bump the returned int state to force a reload. The
 * last two tests call the grouping, masking and chart-style helpers directly.
 */
package com.cyrinix.user

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.unit.dp
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6, 7, 8, 12: My Bids, result history, charts and passbook, reached from home. */
@RunWith(RobolectricTestRunner::class)
class BidsChartsPassbookTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * KALYAN is the only market, so it is the market the first VIEW row of the Matka chart asks
     * for.
     */
    private val markets = listOf(mapOf("name" to "KALYAN", "openText" to "03:45 PM", "closeText" to "05:45 PM"))

    @After fun close() = TestBackend.closeStarted()

    @Before fun clean() {
        TestBackend.reset()
        TestBackend.signIn()
        TestBackend.serveHome(500, markets)
    }

    /**
     * onNode requires exactly one scrollable node. Scrolling first makes items further down the
     * list exist in the tree, so they can be found.
     */
    private fun see(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    /**
     * Waits for idle after the click so the next query sees the screen it opened.
     */
    private fun tap(text: String) { see(text); rule.onNodeWithText(text).performClick(); rule.waitForIdle() }
    private fun serveData(answer: (Map<*, *>) -> Any?) = FirebaseFunctions.serve("sg700UserData") { answer(it as Map<*, *>) }
    /**
     * The fixed amount 50 is what the "₹50" check later finds.
     */
    private fun bid(market: String, number: String, won: Boolean) =
        mapOf("market" to market, "timestamp" to 1_700_000_000_000L, "type" to "SINGLE", "number" to number, "amount" to 50, "isWon" to won)

    @Test fun myBidsGroupsBidsByPartAndBackWalksUp() {
        // The first opening of the bid history fails, and the error text includes the exception
        // message "offline".
        serveData { throw FirebaseFunctionsException("offline", Code.UNAVAILABLE, null) }
        val scenario = TestBackend.start()
        tap("My Bids")
        BidsPart.values().forEach { see(it.title) }
        tap("Game Bid History")
        rule.onNodeWithText("आपकी bets नहीं पढ़ पाए: offline").assertExists()
        TestBackend.back(scenario)
        val bids = listOf(bid("KALYAN", "5", true), bid("SG STARLINE 10:00 AM", "128", false), bid("SG JACKPOT 12:30 PM", "45", false))
        // Only the bids view gets data; any other request is answered with null.
        serveData { if (it["view"] == "bids") mapOf("bids" to bids) else null }
        tap("Game Bid History")  // reopening retries the failed call
        rule.onNodeWithText("KALYAN").assertExists()
        // Game Bid History groups main markets only, so the starline slot time isn't shown here.
        rule.onNodeWithText("10:00 AM").assertDoesNotExist()
        tap("KALYAN")
        rule.onNodeWithText("KALYAN - Bids").assertExists()
        rule.onNodeWithText("Number: 5").assertExists()
        rule.onNodeWithText("₹50").assertExists()
        // Each back goes up one level: from the market's bids to the groups, then to the parts.
        TestBackend.back(scenario); rule.waitForIdle()
        rule.onNodeWithText("KALYAN").assertExists()
        TestBackend.back(scenario); rule.waitForIdle()
        tap("SG Starline Bid History")
        rule.onNodeWithText("10:00 AM").assertExists()
        rule.onNodeWithText("KALYAN").assertDoesNotExist()
        TestBackend.back(scenario); rule.waitForIdle()
        tap("SG Jackpot Bid History")
        rule.onNodeWithText("12:30 PM").assertExists()
        TestBackend.back(scenario); rule.waitForIdle()
        // Two more backs, from the jackpot groups to the parts and then to home, where the
        // notifications row is.
        TestBackend.back(scenario); rule.waitForIdle()
        rule.onNodeWithText("🔔 Notifications").assertExists()
        // An empty bid list shows the empty-state text instead of groups.
        serveData { mapOf("bids" to emptyList<Any>()) }
        tap("My Bids")
        tap("Game Bid History")
        rule.onNodeWithText("आपने अभी किसी Main Market में bet नहीं लगाई है।").assertExists()
    }

    @Test fun starlineResultsOfTodayAndEarlierDays() {
        val ist = TimeZone.getTimeZone("Asia/Kolkata")
        // Today's key is the date in Asia/Kolkata, so the written result shows only on today's
        // page.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = ist }.format(Date())
        TestBackend.write("results/starline/$today", mapOf("r1" to mapOf("name" to "SG STARLINE 10:00 AM", "result" to "123-4")))
        TestBackend.start()
        tap("My Bids")
        tap("SG Starline Result History")
        rule.onNodeWithText("123-4").assertExists()
        // Slots with no written result, such as 09:00 AM, show the starline mask ***-*.
        see("09:00 AM")
        assertTrue(rule.onAllNodesWithText("***-*").fetchSemanticsNodes().isNotEmpty())
        // Forward is disabled on today's page.
        rule.onNodeWithText("›").assertIsNotEnabled()
        rule.onNodeWithText("‹").performClick(); rule.waitForIdle()
        rule.onNodeWithText("123-4").assertDoesNotExist()
        rule.onNodeWithText("›").assertIsEnabled()
        // One press plus 29 more makes 30 steps back, after which back is disabled too.
        repeat(29) { rule.onNodeWithText("‹").performClick() }
        rule.waitForIdle()
        rule.onNodeWithText("‹").assertIsNotEnabled()
    }

    @Test fun chartsDrawJodiPanelAndSlotRowsAndShowFailures() {
        val calls = mutableListOf<Map<*, *>>()
        // Routes by type: "game" gives one week with only MON filled, "starline" gives two slots
        // where the second is empty, and any other type throws "down".
        serveData { d ->
            calls += d
            when (d["type"]) {
                "game" -> mapOf("weeks" to listOf(mapOf("date" to "W1", "panels" to mapOf("MON" to mapOf("jodi" to "45", "panel" to "123")))))
                "starline" -> mapOf("slots" to listOf("10:00 AM", "11:00 AM"), "rows" to listOf(mapOf("date" to "R1", "slots" to listOf(mapOf("result" to "5"), emptyMap<String, Any>()))))
                else -> throw FirebaseFunctionsException("down", Code.UNAVAILABLE, null)
            }
        }
        val scenario = TestBackend.start()
        tap("Charts")
        listOf("Matka Chart", "Starline Chart", "Jackpot Chart").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Matka Chart").performClick(); rule.waitForIdle()
        rule.onAllNodesWithText("VIEW")[0].performClick(); rule.waitForIdle()
        // The first VIEW row asks for the Jodi chart.
        assertEquals(mapOf("type" to "game", "market" to "KALYAN", "view" to "chart", "jodi" to "true"), calls.last())
        rule.onNodeWithText("45").assertExists()
        rule.onNodeWithText("123").assertDoesNotExist()
        // The Jodi chart shows 45 and not the panel 123. The six other cells of the week row show
        // **.
        rule.onAllNodesWithText("**").assertCountEquals(6)
        TestBackend.back(scenario); rule.waitForIdle()
        rule.onAllNodesWithText("VIEW")[1].performClick(); rule.waitForIdle()
        // The second VIEW row asks with jodi "false" and shows the panel, with *** in the six
        // empty cells.
        assertEquals("false", calls.last()["jodi"])
        rule.onNodeWithText("123").assertExists()
        rule.onAllNodesWithText("***").assertCountEquals(6)
        TestBackend.back(scenario); rule.waitForIdle()
        TestBackend.back(scenario); rule.waitForIdle()
        rule.onNodeWithText("Starline Chart").performClick(); rule.waitForIdle()
        rule.onNodeWithText("11:00 AM").assertExists()
        rule.onNodeWithText("5").assertExists()
        // The empty second slot map shows **.
        rule.onNodeWithText("**").assertExists()
        TestBackend.back(scenario); rule.waitForIdle()
        rule.onNodeWithText("Jackpot Chart").performClick(); rule.waitForIdle()
        // The jackpot type falls to the throwing branch, so the error line carries "down".
        rule.onNodeWithText("Chart नहीं खुला: down").assertExists()
    }

    @Test fun chartRefreshReplacesAFailedFetch() {
        serveData { throw FirebaseFunctionsException("down", Code.UNAVAILABLE, null) }
        // Mounts ChartsFlow alone and gets back the int state it reloads on.
        val refresh = TestBackend.startWithRefresh { ChartsFlow(null, null) {} }
        rule.onNodeWithText("Jackpot Chart").performClick(); rule.waitForIdle()
        rule.onNodeWithText("Chart नहीं खुला: down").assertExists()
        val chart = mapOf("slots" to listOf("10:00 AM"), "rows" to listOf(mapOf("date" to "R1", "slots" to listOf(mapOf("result" to "5")))))
        serveData { chart }
        // Raising the refresh value fetches again, and the new data replaces the error.
        refresh.intValue++; rule.waitForIdle()
        rule.onNodeWithText("R1").assertExists()
    }

    @Test fun passbookRefreshReplacesAFailedFetch() {
        serveData { throw FirebaseFunctionsException("down", Code.UNAVAILABLE, null) }
        val refresh = TestBackend.startWithRefresh { PassbookScreen(null) {} }
        rule.onNodeWithText("History नहीं खुली: down").assertExists()
        val entries = listOf(mapOf("kind" to "DEPOSIT", "amount" to 10, "delta" to 10, "at" to 0))
        serveData { mapOf("entries" to entries) }
        refresh.intValue++; rule.waitForIdle()
        rule.onNodeWithText("1 / 1").assertExists()
    }

    @Test fun passbookPagesTenAndTitlesEachKind() {
        serveData { mapOf("entries" to emptyList<Any>()) }
        val scenario = TestBackend.start()
        tap("Passbook")
        rule.onNodeWithText("No Transaction History Found").assertExists()
        TestBackend.back(scenario); rule.waitForIdle()
        // Entries 0–5 cover the six kinds and getOrElse makes the rest BET. That gives 23 entries,
        // which at ten per page makes 3 pages. The amount is 10 + i, so entry 9 shows ₹19.00.
        val kinds = listOf("DEPOSIT" to 1, "WITHDRAW" to -1, "BET" to -1, "WIN" to 1, "ADMIN_ADD" to 1, "ADMIN_MINUS" to -1)
        val entries = (0 until 23).map { i ->
            val (kind, sign) = kinds.getOrElse(i) { "BET" to -1 }
            mapOf("kind" to kind, "amount" to 10 + i, "delta" to sign * (10 + i), "market" to if (i < 6) "KALYAN" else "M$i", "side" to "OPEN", "at" to 0)
        }
        serveData { mapOf("entries" to entries) }
        tap("Passbook")
        rule.onNodeWithText("1 / 3").assertExists()
        rule.onNodeWithText("‹ PREV").assertIsNotEnabled()
        // Credits show + and debits −. A BET entry is titled "market – side" and a WIN entry "You
        // Won – market side".
        val shown = listOf("💳 Credit by UPI Money" to "+₹10.00", "💸 Debit by Withdrawal" to "−₹11.00", "KALYAN – OPEN" to "−₹12.00",
            "🎉 You Won – KALYAN OPEN" to "+₹13.00", "➕ Credit by Admin" to "+₹14.00", "➖ Debit by Admin" to "−₹15.00")
        shown.forEach { (title, amount) -> see(title); rule.onNodeWithText(title).assertExists(); see(amount) }
        // Page one ends at entry 9, so −₹20.00 (entry 10) appears only on page two.
        see("−₹19.00")
        rule.onNodeWithText("−₹20.00").assertDoesNotExist()
        rule.onNodeWithText("NEXT ›").performClick(); rule.waitForIdle()
        rule.onNodeWithText("2 / 3").assertExists()
        rule.onNodeWithText("‹ PREV").assertIsEnabled()
        see("−₹20.00")
    }

    @Test fun bidPartsGroupNamesAndResultMasks() {
        // Part checks ignore case. groupName upper-cases main market names and keeps only the slot
        // time for starline and jackpot.
        assertTrue(inPart(BidsPart.GAME_BIDS, "kalyan"))
        assertFalse(inPart(BidsPart.GAME_BIDS, "sg starline 10:00 am"))
        assertTrue(inPart(BidsPart.STAR_BIDS, "sg starline 10:00 am"))
        assertTrue(inPart(BidsPart.JACK_BIDS, "SG JACKPOT 12:30 PM"))
        assertFalse(inPart(BidsPart.JACK_BIDS, "KALYAN"))
        assertEquals("KALYAN NIGHT", groupName(BidsPart.GAME_BIDS, "kalyan night"))
        assertEquals("10:00 AM", groupName(BidsPart.STAR_BIDS, "sg starline 10:00 am"))
        assertEquals("12:30 PM", groupName(BidsPart.JACK_BIDS, "SG JACKPOT 12:30 PM"))

        // Hyphens and spaces don't change the key, and "SUPREM" and "SUPREME" give the same key.
        assertEquals("SUPREMDAY", normKey("Supreme-Day"))
        assertEquals(normKey("suprem day"), normKey("SUPREME DAY"))
        // Game results swap _ for -, starline results are trimmed, and "10:00am" matches slot
        // "10:00 AM". A jackpot result "12-34" gives its last part "34". A "-" result or a missing
        // row gives the mask for that kind.
        val rows = listOf(mapOf("name" to "Supreme Day", "result" to "123_45_678"), mapOf("name" to "sg starline 10:00am", "result" to " 128-1 "),
            mapOf("name" to "SG JACKPOT 12:30 PM", "result" to "12-34"), mapOf("name" to "SG JACKPOT 01:30 PM", "result" to "-"))
        assertEquals("123-45-678", resultHistoryResult("game", rows, "SUPREME DAY"))
        assertEquals("***-**-***", resultHistoryResult("game", rows, "KALYAN"))
        assertEquals("128-1", resultHistoryResult("starline", rows, "10:00 AM"))
        assertEquals("***-*", resultHistoryResult("starline", rows, "11:00 AM"))
        assertEquals("34", resultHistoryResult("jackpot", rows, "12:30 PM"))
        assertEquals("**", resultHistoryResult("jackpot", rows, "01:30 PM"))
        assertEquals("**", resultHistoryResult("jackpot", rows, "02:30 PM"))
    }

    @Test fun chartStyleReadsFillNumbersAndColours() {
        // With no map, fill is on, dateW is 92.dp and headBg is topA.
        val plain = ChartStyle(null)
        assertTrue(plain.fill)
        assertEquals(92.dp, plain.dateW)
        assertEquals(topA, plain.headBg)
        assertFalse(ChartStyle(mapOf("fill" to false)).fill)
        // Only a Boolean false turns fill off; the string "false" leaves it on.
        assertTrue(ChartStyle(mapOf("fill" to "false")).fill)
        // Int and Double values both become dp. headFont "20" as a string still gives 11. Colours
        // need a leading #, and #AARRGGBB keeps its alpha. "00FF00" and "#nothex" leave red and
        // ink at their defaults.
        val st = ChartStyle(mapOf("dateW" to 80, "cellMin" to 50.5, "headFont" to "20", "headBg" to "#FF0000", "headText" to "#8000FF00", "red" to "00FF00", "ink" to "#nothex"))
        assertEquals(80.dp, st.dateW)
        assertEquals(50.5.dp, st.cellMin)
        assertEquals(11f, st.headFont.value)
        assertEquals(Color.Red, st.headBg)
        assertEquals(Color(0x8000FF00), st.headText)
        assertEquals(Color(0xFFB91C1C), st.red)
        assertEquals(ink, st.ink)
    }
}
