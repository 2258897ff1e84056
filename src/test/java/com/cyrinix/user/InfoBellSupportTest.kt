/*
 * Exercises the home info screens, the settings switches, the notification bell, the support chat
 * and the credit banner under Robolectric. Before each test the backend is reset, a user is signed
 * in and "sg700UserApp" is served. Its "home" answer gives wallet 100 and the current markets, and
 * its "bellSeen" calls record their "at" value. Tests seed database nodes with TestBackend.write
 * and open screens through see and tap. They read badge texts, vertical positions, stored data and
 * posted notifications, and they restart activities to check what persists.
 */
package com.cyrinix.user

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 9, 10, 11, 13, 14: info screens, settings, bell, support and the credit alert. */
@RunWith(RobolectricTestRunner::class)
class InfoBellSupportTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured once per test instance. Every createdAt below is an offset from it, so age checks
     * stay relative.
     */
    private val now = System.currentTimeMillis()
    /**
     * One day in milliseconds, 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * The home lambda reads this on every call, so changing it before a restart changes the next
     * home answer.
     */
    private var markets: List<Map<String, Any?>> = emptyList()
    private val bellSeen = mutableListOf<Any?>()
    private lateinit var uid: String

    @After fun close() = TestBackend.closeStarted()

    @Before fun clean() {
        TestBackend.reset()
        uid = TestBackend.signIn()
        FirebaseFunctions.serve("sg700UserApp") { d ->
            d as Map<*, *>
            if (d["view"] == "bellSeen") bellSeen += d["at"]
            if (d["view"] == "home") mapOf("wallet" to 100, "markets" to markets) else emptyMap<String, Any>()
        }
    }

    private fun see(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    /**
     * Scrolls first, then clicks and waits for idle, so the next screen is composed before the
     * following check.
     */
    private fun tap(text: String) { see(text); rule.onNodeWithText(text).performClick(); rule.waitForIdle() }
    /**
     * The matched node's text values in order. A label with a badge gives two entries: the label,
     * then the count.
     */
    private fun texts(label: String) = rule.onNodeWithText(label).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
    /**
     * The vertical offset in the root, where a smaller value is higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    private fun data(path: String) = FirebaseDatabase.getInstance().getReference(path).get().result.value
    /**
     * Notifications posted to NotificationManager, as recorded by Robolectric's shadow.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun gameRateTimeTableAndRulesFromHome() {
        // On the first start there are no markets, so Time Table shows its heading and stays on
        // the loading text.
        var scenario = TestBackend.start()
        tap("Time Table")
        rule.onNodeWithText("✨💫 STAR GAME ONLINE WORLD 💫✨").assertExists()
        rule.onNodeWithText("लोड हो रहा है...").assertExists()
        // The activity is closed and restarted so home is fetched again, this time with two
        // markets.
        scenario.close()
        markets = listOf(mapOf("name" to "KALYAN", "section" to "DAY MARKET", "openText" to "03:45 PM", "closeText" to "05:45 PM"),
            mapOf("name" to "MAIN BAZAR", "section" to "NIGHT MARKET", "openText" to "09:35 PM", "closeText" to "11:55 PM"))
        scenario = TestBackend.start()
        tap("Game Rate")
        listOf("Main Market Rates", "SG Starline Rates", "SG Jackpot Rates", "सभी rates 10 points की bet पर हैं।").forEach { see(it) }
        // The bet footnote sits below the Jackpot rates.
        assertTrue(top("सभी rates 10 points की bet पर हैं।") > top("SG Jackpot Rates"))
        TestBackend.back(scenario); rule.waitForIdle()
        tap("Time Table")
        // Each market is listed under its section header with "open - close" times, and the
        // loading text is gone.
        listOf("🌞 DAY MARKET ⏰", "⭐ KALYAN", "⏰ 03:45 PM - 05:45 PM", "🌙 NIGHT MARKET ⏰", "⭐ MAIN BAZAR", "⏰ 09:35 PM - 11:55 PM").forEach { see(it) }
        rule.onNodeWithText("लोड हो रहा है...").assertDoesNotExist()
        TestBackend.back(scenario); rule.waitForIdle()
        tap("Game Rules")
        rule.onNodeWithText("Game Rules जल्द ही यहाँ दिखेंगे।").assertExists()
    }

    @Test fun settingsSwitchesStartOnAndKeepChanges() {
        val scenario = TestBackend.start()
        tap("Settings")
        // There are four switches, and all of them start on.
        rule.onAllNodes(isToggleable()).assertCountEquals(4)
        (0..3).forEach { rule.onAllNodes(isToggleable())[it].assertIsOn() }
        // Turns the second switch off, then goes back and reopens Settings to see it kept.
        rule.onAllNodes(isToggleable())[1].performClick()
        TestBackend.back(scenario); rule.waitForIdle()
        tap("Settings")
        rule.onAllNodes(isToggleable())[1].assertIsOff()
        listOf(0, 2, 3).forEach { rule.onAllNodes(isToggleable())[it].assertIsOn() }
        // The second switch is saved as "main" in "star700_settings". The default true means a
        // missing key would read as on.
        assertFalse(app.getSharedPreferences("star700_settings", Context.MODE_PRIVATE).getBoolean("main", true))
    }

    @Test fun bellCountsListsNewestFirstAndStaysSeenAfterRestart() {
        // The account was created six days ago. Notifications older than that are hidden.
        TestBackend.write("profiles/$uid/createdAt", now - 6 * day)
        var scenario = TestBackend.start()
        tap("🔔 Notifications")
        rule.onNodeWithText("अभी कोई नया Update नहीं है").assertExists()
        TestBackend.back(scenario); rule.waitForIdle()
        TestBackend.write("appConfig/adminNotifications", mapOf(
            "a" to mapOf("message" to "For everyone", "createdAt" to now - 3_600_000),
            "b" to mapOf("message" to "For you", "createdAt" to now - 7_200_000, "userUid" to uid),
            "c" to mapOf("message" to "For another", "createdAt" to now - 1_800_000, "userUid" to "uid_other"),
            "d" to mapOf("message" to "Before you joined", "createdAt" to now - 6 * day - 3_600_000)))
        // The badge shows 2: "a" is for everyone and "b" is for this uid. "c" is for another uid
        // and "d" predates the account.
        assertEquals(listOf("🔔 Notifications", "2"), texts("🔔 Notifications"))
        tap("🔔 Notifications")
        // Notifications are listed newest first.
        assertTrue(top("For everyone") < top("For you"))
        rule.onNodeWithText("For another").assertDoesNotExist()
        rule.onNodeWithText("Before you joined").assertDoesNotExist()
        // Opening the bell reports the newest shown createdAt, which is a's. c's later time is not
        // used because c is hidden.
        assertEquals(listOf<Any?>(now - 3_600_000), bellSeen)
        TestBackend.back(scenario); rule.waitForIdle()
        // The badge is gone after viewing and stays gone after a restart, so the seen mark
        // persists.
        assertEquals(listOf("🔔 Notifications"), texts("🔔 Notifications"))
        scenario.close()
        scenario = TestBackend.start()
        assertEquals(listOf("🔔 Notifications"), texts("🔔 Notifications"))
    }

    @Test fun bellKeepsAWeekSkipsBlankAndCountsOnlyUnseen() {
        // The account is 30 days old, and the seen mark was saved 3 days ago. commit writes it
        // synchronously before start.
        TestBackend.write("profiles/$uid/createdAt", now - 30 * day)
        app.getSharedPreferences("bell", Context.MODE_PRIVATE).edit().putLong("seen_$uid", now - 3 * day).commit()
        // "Eight days" is outside a week. "Five days" is inside the week but older than the seen
        // mark. "One day" is stored as a string and still read. The blank message is skipped.
        TestBackend.write("appConfig/adminNotifications", mapOf(
            "a" to mapOf("message" to "Eight days", "createdAt" to now - 8 * day),
            "b" to mapOf("message" to "Five days", "createdAt" to now - 5 * day),
            "c" to mapOf("message" to "One day", "createdAt" to "${now - day}"),
            "d" to mapOf("message" to " ", "createdAt" to now - 1000)))
        TestBackend.start()
        // Only "One day" counts toward the badge.
        assertEquals(listOf("🔔 Notifications", "1"), texts("🔔 Notifications"))
        tap("🔔 Notifications")
        assertTrue(top("One day") < top("Five days"))
        rule.onNodeWithText("Eight days").assertDoesNotExist()
    }

    @Test fun supportSendsMessagesShowsRepliesAndKeepsLanguage() {
        val scenario = TestBackend.start()
        tap("Support")
        // Sending with an empty field shows the prompt and writes nothing.
        rule.onNodeWithText("संदेश भेजें").performClick()
        rule.onNodeWithText("कृपया मैसेज लिखें").assertExists()
        assertEquals(null, data("supportMessages/$uid"))
        rule.onNode(hasSetTextAction()).performTextInput("  Need help  ")
        rule.onNodeWithText("संदेश भेजें").performClick()
        rule.onNodeWithText("मैसेज एडमिन को भेज दिया गया").assertExists()
        val sent = data("supportMessages/$uid") as Map<*, *>
        val key = sent.keys.single()
        val stored = sent[key] as Map<*, *>
        // The message is stored trimmed under one generated key, with status "open", language
        // "Hindi" and the uid.
        assertEquals(listOf("Need help", "open", "Hindi", uid), listOf(stored["message"], stored["status"], stored["supportLanguage"], stored["uid"]))
        see("Need help")
        rule.onNodeWithText("👤 आपका संदेश").assertExists()
        // A reply under the message's key appears with the Hindi admin label.
        TestBackend.write("supportReplies/$uid/$key/r1", mapOf("message" to "We are on it", "createdAt" to now + 60_000))
        see("We are on it")
        rule.onNodeWithText("🛡 Admin का जवाब").assertExists()
        see("English")
        // Switching to English changes the label of the reply.
        rule.onNodeWithText("English").performClick()
        see("🛡 Admin Reply")
        TestBackend.back(scenario); rule.waitForIdle()
        see("Support")
        // The reply has no readByUser, so home counts it as one unread. Reopening Support keeps
        // English.
        assertEquals(listOf("Support", "1"), texts("Support"))
        tap("Support")
        rule.onNodeWithText("Send Message").assertExists()
    }

    /**
     * A tall screen, so all five entries are laid out and their positions can be read.
     */
    @Config(qualifiers = "w360dp-h1400dp")
    @Test fun supportMixesRepliesNewestFirstAndCountsUnreadReplies() {
        TestBackend.write("supportMessages/$uid", mapOf(
            "m1" to mapOf("message" to "First", "createdAt" to 1000), "m2" to mapOf("message" to "Second", "createdAt" to 3000)))
        TestBackend.write("supportReplies/$uid", mapOf(
            "m1" to mapOf("r1" to mapOf("message" to "Reply one", "createdAt" to 2000),
                "r2" to mapOf("message" to "Reply two", "createdAt" to 4000, "readByUser" to true),
                "r3" to mapOf("message" to "Reply three", "createdAt" to 500))))
        TestBackend.start()
        // The badge shows 2 for r1 and r3. r2 is readByUser.
        assertEquals(listOf("Support", "2"), texts("Support"))
        tap("Support")
        // Replies are not grouped under their message. All entries are ordered by createdAt
        // descending: 4000, 3000, 2000, 1000, 500.
        val order = listOf("Reply two", "Second", "Reply one", "First", "Reply three").map { top(it) }
        assertEquals(order.sorted(), order)
    }

    @Test fun creditBannerOnlyForRequestsApprovedWhileOpen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // This request is already approved before start, so it raises no banner.
        TestBackend.write("pointRequests/$uid/a", mapOf("status" to "APPROVED", "points" to 100))
        TestBackend.start()
        rule.onNodeWithText("₹100 Credited").assertDoesNotExist()
        // A pending request raises no banner and posts no notification.
        TestBackend.write("pointRequests/$uid/b", mapOf("status" to "PENDING", "points" to 500))
        rule.onNodeWithText("₹500 Credited").assertDoesNotExist()
        assertTrue(notifications().isEmpty())
        // Changing its status to APPROVED while the app is open shows the banner and posts one
        // notification with the ic_notify small icon.
        TestBackend.write("pointRequests/$uid/b/status", "APPROVED")
        rule.onNodeWithText("₹500 Credited").assertExists()
        assertEquals(R.drawable.ic_notify, notifications().single().smallIcon.resId)
        // Tapping the banner dismisses it.
        rule.onNodeWithText("₹500 Credited").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("₹500 Credited").assertDoesNotExist()
    }

    @Test fun creditBannerCountsAfterAnEmptyFirstSnapshotOnceAndLeavesAfterFourSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Starting with no requests gives an empty first snapshot, and a later approval still
        // counts.
        TestBackend.start()
        // A lowercase "approved" also counts as a credit.
        TestBackend.write("pointRequests/$uid/a", mapOf("status" to "approved", "points" to 250))
        rule.onNodeWithText("₹250 Credited").assertExists()
        // Another change to the same credited request posts no second notification.
        TestBackend.write("pointRequests/$uid/a/note", "paid")
        assertEquals(1, notifications().size)
        // The banner is still there at 3 s and gone by 4.5 s.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("₹250 Credited").assertExists()
        rule.mainClock.advanceTimeBy(1_500)
        rule.onAllNodesWithText("₹250 Credited").assertCountEquals(0)
    }
}
