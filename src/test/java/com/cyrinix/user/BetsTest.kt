/*
 * Tests the bet screen in a Robolectric Compose rule, with the fake backend reset before each test
 * and the started screens closed after it. The first test starts at home, goes to a jackpot slot's
 * Jodi game, fills two cells and checks the single placing call and the wallet it returns. The
 * second test mounts BetScreen directly and drives it through empty input, a closed market, a
 * refusal and an unreachable server. The last test checks gameNumbers without any UI.
 */
package com.cyrinix.user

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: placing bets on a slot's game. */
@RunWith(RobolectricTestRunner::class)
class BetsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = TestBackend.closeStarted()

    @Before fun clean() = TestBackend.reset()

    /**
     * The i-th text field in composition order. In the Jodi test, cell(0) holds number "00" and
     * cell(1) holds "01", as the asserted bets show.
     */
    private fun cell(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test fun betsOnAJackpotSlotGoInOneCallAndShowTheReturnedWallet() {
        val calls = mutableListOf<Map<*, *>>()
        // Records each payload and answers with wallet 965, which is 1000 minus the 35 points bet,
        // so the ₹965.00 check proves the screen shows the wallet from the reply.
        FirebaseFunctions.serve("sg700PlaceBets") { calls += it as Map<*, *>; mapOf("wallet" to 965) }
        TestBackend.signIn()
        TestBackend.serveHome(1000, emptyList())
        // The one slot written here is the slot the expected market name "SG JACKPOT 12:30 AM"
        // ends with.
        TestBackend.write("appConfig/adminMarkets/specialSlots/jackpot", listOf("12:30 AM"))
        TestBackend.start()
        rule.onNodeWithText("SG Jackpot").performClick()
        rule.onNodeWithText("Play").performClick()
        rule.onNodeWithText("Jodi").performClick()
        rule.onNodeWithText("₹1000.00").assertIsDisplayed()
        cell(0).performTextInput("10")
        cell(1).performTextInput("25")
        // The total is the sum of the cells: 10 + 25 = 35.
        rule.onNodeWithText("Total Points: 35").assertIsDisplayed()
        rule.onNodeWithText("Submit").performClick()
        rule.waitForIdle()
        assertEquals(1, calls.size)
        val call = calls[0]
        // Only the length of requestId is fixed, so only its length is checked.
        assertEquals(20, (call["requestId"] as String).length)
        assertEquals("SG JACKPOT 12:30 AM", call["market"])
        assertEquals("Jodi", call["game"])
        assertEquals(
            setOf(mapOf("number" to "00", "points" to 10L, "side" to ""), mapOf("number" to "01", "points" to 25L, "side" to "")),
            (call["bets"] as List<*>).toSet(),
        )
        // After a success the wallet updates, the total drops to 0 and the cells are cleared.
        rule.onNodeWithText("₹965.00").assertIsDisplayed()
        rule.onNodeWithText("Total Points: 0").assertIsDisplayed()
        cell(0).assertTextEquals("")
    }

    @Test fun submitSendsNothingWhenEmptyOrClosedAndTellsRefusedFromNoAnswer() {
        var calls = 0
        var code = Code.FAILED_PRECONDITION
        // Reads code on each call, so changing code later switches between a refusal and no
        // network without serving again.
        FirebaseFunctions.serve("sg700PlaceBets") { calls++; throw FirebaseFunctionsException(if (code == Code.UNAVAILABLE) "No network" else "Low balance", code, null) }
        var open = true
        TestBackend.start().onActivity {
            // open is passed inside a lambda, so each submit sees its current value.
            it.setContent { BetScreen("SG STARLINE 10:00 AM", "Single Digit", 100.0, false, "u1", true, { open }, {}) }
        }
        rule.onNodeWithText("Submit").performClick()
        rule.onNodeWithText("कृपया किसी नंबर पर Points डालें").assertIsDisplayed()
        // The letter is dropped and the total is 1234567, one digit fewer than the eight typed.
        cell(3).performTextInput("1a2345678")
        rule.onNodeWithText("Total Points: 1234567").assertIsDisplayed()
        // A zero shows as an empty cell and adds nothing to the total.
        cell(3).performTextReplacement("0")
        rule.onNodeWithText("Total Points: 0").assertIsDisplayed()
        cell(3).assertTextEquals("")
        cell(3).performTextInput("20")
        open = false
        // A closed market shows Market Close before any call is made, so calls stays 0.
        rule.onNodeWithText("Submit").performClick()
        rule.onNodeWithText("Market Close").assertIsDisplayed()
        assertEquals(0, calls)
        open = true
        rule.onNodeWithText("Submit").performClick()
        // A refusal shows the server's message and keeps the points, so the total is still 20.
        rule.onNodeWithText("Low balance").assertIsDisplayed()
        rule.onNodeWithText("Total Points: 20").assertIsDisplayed()
        code = Code.UNAVAILABLE
        rule.onNodeWithText("Submit").performClick()
        // An unreachable server gets a different message than a refusal. The two counted calls are
        // this one and the refused one.
        rule.onNodeWithText("पता नहीं Bet लगी या नहीं", substring = true).assertIsDisplayed()
        assertEquals(2, calls)
    }

    @Test fun eachGameIsPlayedOnItsNumbers() {
        // SP Pana has 120 numbers with three different digits in rising order, where 0 counts as
        // highest ("190" is in, "019" is out). DP Pana has 90 numbers with exactly one pair
        // ("100", "588"). Motor games take three-digit sets from the given digits: "1234" gives 4.
        // Jodi Family pairs each digit with its partner (1↔6, 2↔7), so "12" gives 8 numbers. "05"
        // gives only 4 because 0 and 5 are partners of each other.
        assertEquals((0..9).map { "$it" }, gameNumbers("Single Digit", ""))
        val sp = gameNumbers("SP Pana", "")
        assertEquals(120, sp.size)
        assertTrue(sp.containsAll(listOf("128", "190", "123", "890")))
        assertFalse("182" in sp || "112" in sp || "019" in sp)
        val dp = gameNumbers("DP Pana", "")
        assertEquals(90, dp.size)
        assertTrue(dp.containsAll(listOf("100", "112", "990", "588")))
        assertFalse("111" in dp || "123" in dp || "001" in dp)
        assertEquals(listOf("123", "124", "134", "234"), gameNumbers("SP Motor", "1234"))
        assertEquals(listOf("112", "122"), gameNumbers("DP Motor", "12"))
        assertEquals((0..99).map { "%02d".format(it) }, gameNumbers("Jodi", ""))
        assertEquals(listOf("12", "17", "62", "67", "21", "26", "71", "76"), gameNumbers("Jodi Family", "12"))
        assertEquals(listOf("05", "00", "55", "50"), gameNumbers("Jodi Family", "05"))
    }
}
