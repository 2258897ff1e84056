/*
 * Checks the SG Starline and SG Jackpot screens under Robolectric, and tests the slot helpers
 * slotOpen and resultFor directly. Each test starts from a reset back end and writes slot times
 * and results into the in-memory database. Some writes happen after launch, which shows that an
 * open screen follows the database without being reopened. Dates and minutes are taken in India
 * time so they match the keys and slot times the tests write.
 */
package com.cyrinix.user

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: SG Starline and SG Jackpot slots, their results, and the games of an open slot. */
@RunWith(RobolectricTestRunner::class)
class SlotsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = TestBackend.closeStarted()

    /**
     * Clears database, callables and sign-in before each test, so no data or user carries over
     * from another test.
     */
    @Before fun clean() = TestBackend.reset()

    private val ist = ZoneId.of("Asia/Kolkata")
    /**
     * Formats like the slot strings, e.g. 13:05 becomes "01:05 PM". Locale.US keeps the AM/PM
     * marker in English.
     */
    private fun fmt(t: LocalTime) = t.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US))
    private val special = "appConfig/adminMarkets/specialSlots"

    @Test fun slotsFromHomeShowResultsAndAnOpenSlotLeadsToItsBetScreen() {
        // LocalDate.toString gives the ISO date, used as the results/<type>/<date> key for today.
        val today = LocalDate.now(ist).toString()
        TestBackend.signIn()
        TestBackend.serveHome(500, emptyList())
        // "12:00 AM" is past all day for Starline; Jackpot's "12:30 AM" stays open until late tonight.
        TestBackend.write(special, mapOf("starline" to listOf("10:00 AM", "12:00 AM"), "jackpot" to listOf("12:30 AM")))
        TestBackend.write("results/starline/$today/r1", mapOf("name" to "SG STARLINE 10:00 AM", "result" to "123-4"))
        TestBackend.write("results/jackpot/$today/r1", mapOf("name" to "SG JACKPOT 12:30 AM", "result" to "12-34"))
        val scenario = TestBackend.start()
        rule.onNodeWithText("SG Starline").performClick()
        rule.onNodeWithText("10:00 AM (SL)").assertIsDisplayed()
        rule.onNodeWithText("Result: 123-4").assertIsDisplayed()
        rule.onNodeWithText("Result Declared").assertIsDisplayed()
        // The 12:00 AM slot has no result, so it shows the placeholder and a pending state.
        // Play[1] is that second slot's button, disabled because its time has passed.
        rule.onNodeWithText("Result: *** - *").assertIsDisplayed()
        rule.onNodeWithText("Result Pending").assertIsDisplayed()
        rule.onAllNodesWithText("Play")[1].assertIsNotEnabled()
        TestBackend.back(scenario)
        rule.onNodeWithText("SG Jackpot").performClick()
        // Jackpot shows only the digits after the dash, so "12-34" appears as 34.
        rule.onNodeWithText("Result: 34").assertIsDisplayed()
        rule.onNodeWithText("Play").performClick()
        rule.onNodeWithText("SG JACKPOT - 12:30 AM").assertIsDisplayed()
        rule.onNodeWithText("Jodi Family").assertIsDisplayed()
        rule.onNodeWithText("Jodi").performClick()
        rule.onNodeWithText("SG JACKPOT 12:30 AM - Jodi").assertIsDisplayed()
        // Each back pops one screen: bet screen, then game list, then slot list, ending on home.
        TestBackend.back(scenario)
        rule.onNodeWithText("SG JACKPOT - 12:30 AM").assertIsDisplayed()
        TestBackend.back(scenario)
        rule.onNodeWithText("12:30 AM (JP)").assertIsDisplayed()
        TestBackend.back(scenario)
        rule.onNodeWithText("SG Starline").assertIsDisplayed()
    }

    /**
     * With no special slots, the default Starline times run from 09:00 AM to 11:00 PM and the
     * Jackpot times from 09:30 AM to 12:30 AM. A written list replaces the defaults, and a node
     * holding only "configured" shows the Hindi message with no times. Deleting the node brings
     * the defaults back.
     */
    @Test fun slotTimesComeFromSpecialSlotsElseTheDefaults() {
        TestBackend.signIn()
        TestBackend.serveHome(500, emptyList())
        val scenario = TestBackend.start()
        rule.onNodeWithText("SG Starline").performClick()
        rule.onNodeWithText("09:00 AM (SL)").assertIsDisplayed()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("11:00 PM (SL)"))
        TestBackend.write("$special/starline", listOf("10:00 AM", "11:00 AM"))
        rule.onNodeWithText("10:00 AM (SL)").assertExists()
        rule.onNodeWithText("11:00 AM (SL)").assertExists()
        rule.onNodeWithText("09:00 AM (SL)").assertDoesNotExist()
        rule.onNodeWithText("12:00 PM (SL)").assertDoesNotExist()
        // The node is present but has no starline or jackpot list, so neither type falls back to
        // the defaults.
        TestBackend.write(special, mapOf("configured" to true))
        rule.onNodeWithText("कोई समय सेट नहीं है").assertIsDisplayed()
        rule.onNodeWithText("10:00 AM (SL)").assertDoesNotExist()
        TestBackend.back(scenario)
        rule.onNodeWithText("SG Jackpot").performClick()
        rule.onNodeWithText("कोई समय सेट नहीं है").assertIsDisplayed()
        TestBackend.write(special, null)
        rule.onNodeWithText("09:30 AM (JP)").assertIsDisplayed()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("12:30 AM (JP)"))
        rule.onNodeWithText("11:30 PM (JP)").assertIsDisplayed()
    }

    @Test fun slotClosesFiveMinutesBeforeItsTime() {
        var got: List<Boolean>
        // Repeats when the minute changes during the checks, so every expectation is judged
        // against the same now.
        do {
            val now = LocalTime.now(ist).truncatedTo(ChronoUnit.MINUTES)
            // Minutes since midnight. For example, 01:25 PM gives 805, five minutes before 01:30
            // PM, and 00:25 gives 25, five minutes before 12:30 AM.
            val m = now.hour * 60 + now.minute
            // Times near now stay on the slot's own day: Starline before noon, Jackpot (whose 12 AM
            // hour is tonight's) after.
            val type = if (m < 720) SlotType.STARLINE else SlotType.JACKPOT
            // Each "== (m < …)" entry is true exactly when slotOpen agrees with a close time five
            // minutes before the slot, so those entries expect true at any hour.
            got = listOf(
                slotOpen(fmt(now), type), slotOpen(fmt(now.plusMinutes(5)), type), slotOpen(fmt(now.plusMinutes(6)), type),
                slotOpen("01:30 PM", SlotType.STARLINE) == (m < 805), slotOpen("01:30 pm", SlotType.JACKPOT) == (m < 805),
                slotOpen("12:30 AM", SlotType.JACKPOT), slotOpen("12:30 AM", SlotType.STARLINE) == (m < 25),
                slotOpen("9:30 PM", SlotType.JACKPOT), slotOpen("11:30", SlotType.JACKPOT), slotOpen("", SlotType.STARLINE),
            )
        } while (LocalTime.now(ist).truncatedTo(ChronoUnit.MINUTES) != now)
        // A slot at now or five minutes ahead is closed, and one six minutes ahead is open.
        // Lowercase pm is accepted, and Jackpot's 12:30 AM is open all day. A one-digit hour, a
        // time without AM/PM and an empty string all count as closed.
        assertEquals(listOf(false, false, true, true, true, true, true, false, false, false), got)
    }

    /**
     * Names match ignoring case and the space before AM, so "sg starline 11:00am" answers 11:00
     * AM, and the value is trimmed. A Starline result shaped like 12-4, or no result, gives "*** -
     * *". Jackpot keeps the digits after the dash and gives "**" for "5" or for no result.
     */
    @Test fun resultForPicksTheSlotsResultByName() {
        val res = listOf(
            mapOf("name" to "SG STARLINE 10:00 AM", "result" to "123-4"),
            mapOf("name" to "sg starline 11:00am", "result" to " 456-7 "),
            mapOf("name" to "SG STARLINE 12:00 PM", "result" to "12-4"),
            mapOf("name" to "SG JACKPOT 10:30 AM", "result" to "12-34"),
            mapOf("name" to "SG JACKPOT 11:30 AM", "result" to "5"),
        )
        assertEquals("123-4", resultFor(res, SlotType.STARLINE, "10:00 AM"))
        assertEquals("456-7", resultFor(res, SlotType.STARLINE, "11:00 AM"))
        assertEquals("*** - *", resultFor(res, SlotType.STARLINE, "12:00 PM"))
        assertEquals("*** - *", resultFor(res, SlotType.STARLINE, "01:00 PM"))
        assertEquals("34", resultFor(res, SlotType.JACKPOT, "10:30 AM"))
        assertEquals("**", resultFor(res, SlotType.JACKPOT, "11:30 AM"))
        assertEquals("**", resultFor(res, SlotType.JACKPOT, "10:00 AM"))
    }
}
