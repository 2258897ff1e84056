/*
 * Tests the Guessing screen under Robolectric. The "sg700Guessing" callable is served by one
 * lambda that records each request map in calls, and views filters them by "view" so a test can
 * count board, posts, react, comment, post and markets requests. openGuessing signs in, serves
 * home and the callable, starts MainActivity and scrolls home to the Guessing entry. The UI tests
 * check rendered text and payloads. The rest call tokens, submitGuess, boardCardContent,
 * postCardSubmitClick and postCardEmojiClick directly with state holders, and use TestBackend.idle
 * to let answers land.
 */
package com.cyrinix.user

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 19-21: the Guessing board and rules, the posts with reactions and comments, posting a guess. */
@RunWith(RobolectricTestRunner::class)
class GuessingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val calls = mutableListOf<Map<*, *>>()

    /**
     * Null until a test starts an activity. Tests that only call functions leave it null, which is
     * why close uses a safe call.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun clean() = TestBackend.reset()

    @After fun close() { scenario?.close(); TestBackend.closeStarted() }

    /**
     * Requests of one kind in the order they were sent. Its size counts how often the screen
     * asked.
     */
    private fun views(view: String) = calls.filter { it["view"] == view }

    /** The guessing callable answered by [answer], each call kept in [calls]. */
    private fun serve(answer: (Map<*, *>) -> Any?) =
        FirebaseFunctions.serve("sg700Guessing") { data -> calls += data as Map<*, *>; answer(data) }

    /**
     * Every refusal here uses FAILED_PRECONDITION with the given text.
     */
    private fun refused(msg: String) = FirebaseFunctionsException(msg, FirebaseFunctionsException.Code.FAILED_PRECONDITION, null)

    /** Signed in, Guessing opened from home. */
    private fun openGuessing(answer: (Map<*, *>) -> Any?) {
        // Everything is served before start, so the screen's first requests are answered.
        TestBackend.signIn()
        TestBackend.serveHome(0, emptyList())
        serve(answer)
        scenario = TestBackend.start()
        scrollTo("Guessing")
        rule.onNodeWithText("Guessing").performClick()
    }

    /**
     * Assumes exactly one scrollable node is on screen, because onNode fails when several match.
     * It scrolls that node until a node with the text is composed.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts[0].layoutInput.style.color
    }

    /**
     * The board has one current entry and an empty previous list.
     */
    @Test fun job19BoardAndRules() {
        val board = mapOf("myPoints" to 240, "previousWeek" to "2026-W49", "previous" to emptyList<Any>(),
            "current" to listOf(mapOf("rank" to 1, "name" to "Asha", "phoneMasked" to "98xxxxxx10", "points" to 300)))
        // Every view other than "board" is refused.
        openGuessing { if (it["view"] == "board") board else throw refused("बंद") }
        rule.onNodeWithText("आपके इस सप्ताह के Points: 240").assertIsDisplayed()
        // Rank 1 shows as 🥇 before the name, and points show as "<n> Points".
        rule.onNodeWithText("🥇 Asha").assertIsDisplayed()
        rule.onNodeWithText("300 Points").assertIsDisplayed()
        // An empty previous list shows the no-winner line under a heading with previousWeek in
        // brackets.
        scrollTo("अभी कोई योग्य विजेता नहीं")
        rule.onNodeWithText("पिछले सप्ताह के Top 3 (2026-W49)").assertIsDisplayed()
        rule.onNodeWithText("अभी कोई योग्य विजेता नहीं").assertIsDisplayed()
        scrollTo("🥉 Third: 300 Wallet Points")
        rule.onNodeWithText("📜 SG700 Guessing Rules").assertExists()
        rule.onNodeWithText("सही Jodi: +10 Guessing Points").assertIsDisplayed()
        // the posts never came: the spinner stays
        rule.onNode(hasScrollAction()).performScrollToNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertIsDisplayed()
        // Over the whole run the board is requested once.
        assertEquals(1, views("board").size)
    }

    @Test fun job20PostsWithReactionsAndComments() {
        val post = mapOf("id" to "p7", "name" to "Ravi", "phoneMasked" to "97xxxxxx01", "market" to "KALYAN",
            "digits" to listOf(2, 4), "panas" to listOf("123"), "jodis" to emptyList<Any>(), "text" to "आज 2 चलेगा",
            "counts" to mapOf("like" to 3), "comments" to listOf(mapOf("name" to "Mina", "text" to "सही है")))
        // Only "posts" gets data. React and comment requests get empty maps.
        openGuessing { if (it["view"] == "posts") mapOf("posts" to listOf(post)) else emptyMap<String, Any>() }
        scrollTo("भेजें")
        // Digits 2 and 4 render joined as "2_4", and the like count renders as "👍 3".
        for (t in listOf("Ravi", "KALYAN", "2_4", "123", "आज 2 चलेगा", "👍 3", "सही है")) rule.onNodeWithText(t).assertIsDisplayed()
        rule.onNodeWithText("👍 3").performClick()
        rule.waitForIdle()
        // A tap on the like chip sends the post id and "like", then reloads posts, which gives two
        // posts requests.
        assertEquals(listOf(mapOf("view" to "react", "postId" to "p7", "reaction" to "like")), views("react"))
        assertEquals(2, views("posts").size)
        // The spaces around the comment are trimmed before it is sent.
        rule.onNodeWithText("कमेंट लिखें...").performTextInput(" बढ़िया ")
        rule.onNodeWithText("भेजें").performClick()
        rule.waitForIdle()
        assertEquals(listOf(mapOf("view" to "comment", "postId" to "p7", "text" to "बढ़िया")), views("comment"))
        rule.onNodeWithText("कमेंट लिखें...").assertExists()
        // Sending the comment reloads posts a third time.
        assertEquals(3, views("posts").size)
    }

    @Test fun job21PostAGuess() {
        val posts = mutableListOf<Map<String, Any?>>()
        // posts is read on every posts request, so an entry added by the "post" view shows on the
        // next reload. The new entry echoes the market and digits.
        openGuessing {
            when (it["view"]) {
                "markets" -> mapOf("markets" to listOf(mapOf("name" to "DESAWAR", "openAllowed" to true), mapOf("name" to "GALI", "openAllowed" to false)))
                "posts" -> mapOf("posts" to posts.toList())
                "post" -> { posts += mapOf("id" to "n1", "name" to "Me", "market" to it["market"], "digits" to it["digits"]); emptyMap<String, Any>() }
                else -> emptyMap<String, Any>()
            }
        }
        scrollTo("अभी कोई पोस्ट नहीं")
        scrollTo("POST GUESSING")
        // Close stays disabled until a market is chosen.
        rule.onNodeWithText("Close").assertIsNotEnabled()
        rule.onNodeWithText("मार्केट चुनें  ▾").performClick()
        rule.onNodeWithText("DESAWAR").performClick()
        // DESAWAR allows Open. Choosing Open shows the Jodi field and choosing Close hides it, so
        // jodis appear only on the Open side.
        rule.onNodeWithText("Open").assertIsEnabled().performClick()
        rule.onNodeWithText("Jodi (अधिकतम 6)").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Jodi (अधिकतम 6)").assertDoesNotExist()
        // The dropdown now shows the chosen name, so tapping that name reopens the list.
        rule.onNodeWithText("DESAWAR").performClick()
        rule.onNodeWithText("GALI").performClick()
        // GALI has openAllowed false, so Open is disabled and the side stays Close.
        rule.onNodeWithText("Open").assertIsNotEnabled()
        rule.onNodeWithText("2 4 6").performTextInput("2 4")
        rule.onNodeWithText("123 124 125").performTextInput("123")
        scrollTo("POST GUESSING")
        rule.onNodeWithText("POST GUESSING").performClick()
        rule.waitForIdle()
        // Digits and panas are sent as string tokens, and jodis is empty on the Close side.
        assertEquals(listOf(mapOf("view" to "post", "market" to "GALI", "side" to "CLOSE", "digits" to listOf("2", "4"),
            "panas" to listOf("123"), "jodis" to emptyList<String>())), views("post"))
        // A successful post reloads posts, and the new post is shown by its digits and name.
        assertEquals(2, views("posts").size)
        scrollTo("2_4")
        rule.onNodeWithText("Me").assertIsDisplayed()
    }

    @Test fun tokensAreTheDigitGroupsInOrder() {
        // Groups of digits are split on runs of spaces and commas, with order kept. All-blank
        // input gives an empty list.
        assertEquals(listOf("2", "4", "6"), tokens("2 4 6"))
        assertEquals(listOf("12", "345", "6"), tokens("  12   345,6 "))
        assertEquals(emptyList<String>(), tokens("   "))
    }

    @Test fun submitGuessChecksTheLimitsAndPostsOnce() {
        var refuse = false
        serve { if (refuse) throw refused("मार्केट बंद") else emptyMap<String, Any>() }
        // MainScope runs on the main looper, so TestBackend.idle also runs the launched submit.
        val scope = MainScope()
        val market = mutableStateOf("")
        val msg = mutableStateOf("")
        val busy = mutableStateOf(false)
        val mode = mutableStateOf("OPEN")
        val digit = mutableStateOf("1 2 3")
        // Nine panas, 121 through 129, sit at the limit of 9. The three digits and six jodis are
        // also at their limits.
        val panel = mutableStateOf((1..9).joinToString(" ") { "12$it" })
        val jodi = mutableStateOf("11 22 33 44 55 66")
        var loads = 0
        fun tap() = submitGuess(scope, market, msg, busy, { loads++ }, mode, digit, panel, jodi)
        // Applies one change, taps, lets the tap finish, then runs undo and returns the message.
        // Undo also sets up the next step; the first undo picks GALI.
        fun refusedWith(change: () -> Unit, undo: () -> Unit): String { change(); tap(); TestBackend.idle(); undo(); return msg.value }

        assertEquals("पहले मार्केट चुनें", refusedWith({}, { market.value = "GALI" }))
        // A fourth digit exceeds the limit of 3.
        assertEquals("Digit अधिकतम 3", refusedWith({ digit.value += " 4" }, { digit.value = "1 2 3" }))
        // Dropping the last four characters removes " 130" again.
        assertEquals("Panel / Pana अधिकतम 9", refusedWith({ panel.value += " 130" }, { panel.value = panel.value.dropLast(4) }))
        // A seventh jodi exceeds the limit of 6 in OPEN. Undo switches to CLOSE and leaves the
        // seven jodis in place.
        assertEquals("Jodi अधिकतम 6", refusedWith({ jodi.value += " 77" }, { mode.value = "CLOSE" }))
        // No limit failure reaches the callable.
        assertTrue(calls.isEmpty())

        // at the limits, with 7 jodis that Close ignores; a second tap while the first is in flight sends nothing
        tap(); tap()
        // busy is already set while the first request is pending, so the second tap sends nothing.
        assertTrue(busy.value)
        TestBackend.idle()
        assertEquals(1, calls.size)
        // In CLOSE the seven jodis are sent as an empty list instead of being refused.
        assertEquals(emptyList<String>(), calls[0]["jodis"])
        assertEquals(3, (calls[0]["digits"] as List<*>).size)
        assertEquals(9, (calls[0]["panas"] as List<*>).size)
        // Success clears the earlier limit message, reloads posts once and clears busy.
        assertEquals("", msg.value)
        assertEquals(1, loads)
        assertFalse(busy.value)

        refuse = true
        // A refusal gets the "पोस्ट नहीं हुई: " prefix, does not reload and clears busy.
        tap(); TestBackend.idle()
        assertEquals("पोस्ट नहीं हुई: मार्केट बंद", msg.value)
        assertEquals(1, loads)
        assertFalse(busy.value)
    }

    @Test fun boardLoadingFailedOrAnswered() {
        val board = mutableStateOf<Map<*, *>?>(null)
        val msg = mutableStateOf("")
        // Replaces the activity's content with the board card alone, so its two states can be set
        // directly.
        scenario = TestBackend.start().onActivity { it.setContent { Column { boardCardContent(board, msg) } } }
        // With no board and no message, the card shows loading text in Color.Gray.
        assertEquals(Color.Gray, colorOf("लोड हो रहा है..."))
        // Writes from outside composition go through a mutable snapshot, so they are applied and
        // the card recomposes.
        Snapshot.withMutableSnapshot { msg.value = "Leaderboard नहीं खुला" }
        // The error text, in 0xFFDC2626, replaces the loading text.
        assertEquals(Color(0xFFDC2626), colorOf("Leaderboard नहीं खुला"))
        rule.onNodeWithText("लोड हो रहा है...").assertDoesNotExist()
        Snapshot.withMutableSnapshot {
            // A missing myPoints shows 0, and 250.9 shows as 250. Missing points show 0, and the
            // previous entry without a rank is shown with 🥉.
            board.value = mapOf("current" to listOf(mapOf("rank" to 2, "name" to "B", "points" to 250.9), mapOf("rank" to 3, "name" to "C")),
                "previous" to listOf(mapOf("name" to "D", "points" to 210)))
        }
        for (t in listOf("आपके इस सप्ताह के Points: 0", "🥈 B", "250 Points", "🥉 C", "0 Points", "🥉 D", "210 Points")) rule.onNodeWithText(t).assertExists()
        // Once a board is present, the error and no-winner lines are gone, even though msg still
        // holds text.
        rule.onNodeWithText("Leaderboard नहीं खुला").assertDoesNotExist()
        rule.onNodeWithText("अभी कोई योग्य विजेता नहीं").assertDoesNotExist()
    }

    @Test fun blankOrRefusedCommentsAndRefusedReactions() {
        serve { throw refused("कमेंट बंद है") }
        val scope = MainScope()
        val text = mutableStateOf("   ")
        val status = mutableStateOf("")
        var loads = 0
        // A blank comment is caught before any call, and the prompt is shown.
        postCardSubmitClick(scope, text, status, "p7") { loads++ }
        TestBackend.idle()
        assertEquals("कृपया कमेंट लिखें", status.value)
        assertTrue(calls.isEmpty())

        text.value = "बढ़िया"
        // A refused comment keeps the typed text, shows the server message without a prefix and
        // does not reload.
        postCardSubmitClick(scope, text, status, "p7") { loads++ }
        TestBackend.idle()
        assertEquals("comment", calls.single()["view"])
        assertEquals("बढ़िया", text.value)
        assertEquals("कमेंट बंद है", status.value)
        assertEquals(0, loads)

        // a refused reaction still reloads the posts
        postCardEmojiClick(scope, { loads++ }, "p7", "fire")
        TestBackend.idle()
        // The chosen reaction, "fire", is sent with the post id.
        assertEquals(mapOf("view" to "react", "postId" to "p7", "reaction" to "fire"), calls.last())
        assertEquals(1, loads)
    }
}
