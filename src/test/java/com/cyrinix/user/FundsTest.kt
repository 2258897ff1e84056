/*
 * Drives the Funds screens under Robolectric against TestBackend fakes. The "sg700UserFunds"
 * callable is answered by a per-test lambda that records each request map in calls, so a test can
 * assert the exact payload that was sent. The job tests walk the UI: openFunds signs in, serves
 * home, starts MainActivity and taps "Funds". Each step then types, taps and checks text, and
 * advances rule.mainClock where a page closes on a timer. The later tests call fundsPay,
 * withdrawRequest, PayScreenStatusListener, payScreenCheckOrder and FundsApi.message directly with
 * hand-built state holders, and use settle to finish each suspend call.
 */
package com.cyrinix.user

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15-18: Funds (add points, withdraw, bank details, history). */
@RunWith(RobolectricTestRunner::class)
class FundsTest {
    /**
     * The rule starts no activity of its own. Finders and mainClock act on the activity opened by
     * TestBackend.start.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = TestBackend.closeStarted()

    @Before fun clean() = TestBackend.reset()

    /**
     * JUnit makes a new instance for each test method, so this list holds only the current test's
     * requests, and calls.last() is the newest one.
     */
    private val calls = mutableListOf<Map<*, *>>()

    /** sg700UserFunds answered by [answer]; each call is kept in [calls]. */
    private fun serveFunds(answer: (Map<*, *>) -> Any?) =
        FirebaseFunctions.serve("sg700UserFunds") { d -> (d as Map<*, *>).also { calls += it }.let(answer) }

    /**
     * Builds the error that a served lambda throws to make the callable fail. The message may be
     * null, and the last test relies on that.
     */
    private fun refusal(msg: String?, code: Code = Code.FAILED_PRECONDITION) = FirebaseFunctionsException(msg, code, null)

    /** Signed in, home, then the "Funds" entry; returns the uid and the activity. */
    private fun openFunds(): Pair<String, androidx.test.core.app.ActivityScenario<MainActivity>> {
        // Sign-in and the home answer (balance 1000, no markets) are set up before start, so they
        // are in place when the activity first opens.
        val uid = TestBackend.signIn()
        TestBackend.serveHome(1000, emptyList())
        val scenario = TestBackend.start()
        rule.onNodeWithText("Funds").performClick()
        return uid to scenario
    }

    /**
     * Matches only a node that has a click action, so a non-clickable text with the same label
     * does not make the match ambiguous.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    /**
     * Each text must match exactly one node, and that node must be displayed. The first failing
     * text stops the check.
     */
    private fun shown(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertIsDisplayed() }

    private fun colorOf(text: String): Color {
        val out = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the node's current layout. The colour
        // comes from the laid-out TextStyle, so it is the colour the composable actually applied.
        // The node must expose this action.
        rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(out)
        return out[0].layoutInput.style.color
    }

    /** Runs a suspend body to its end; the Task answers arrive on the main looper. */
    private fun settle(block: suspend () -> Unit) {
        // Unconfined runs the block on this thread up to its first suspension. TestBackend.idle
        // then lets the looper deliver the Task answers so the block resumes. The completion check
        // fails if the body is still waiting.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { block() }
        TestBackend.idle()
        assertTrue(job.isCompleted)
    }

    private fun addPoints(amount: String) {
        // The menu entry opens the add page. The amount is typed there, and the page's own Add
        // Points button starts the pay step.
        rule.onNodeWithText("Add Points").performClick()
        rule.onNodeWithText("Amount (₹)").performTextInput(amount)
        button("Add Points").performClick()
    }

    @Test fun job15AddPointsSendsTheUtrAndClosesThePayPage() {
        openFunds()
        // No funds callable is served yet, so payment settings cannot load, and an alert appears
        // instead of the pay page.
        addPoints("500")
        shown("Payment सेटिंग लोड नहीं हुई। इंटरनेट जाँचें।")
        rule.onNodeWithText("OK").performClick()
        // The lambda reads refuse on every call, so flipping it later changes the answer without
        // serving the callable again.
        var refuse = true
        serveFunds { d ->
            when (d["view"]) {
                "info" -> mapOf("paymentMode" to "UPI", "paymentDetails" to "Pay to sg700@upi")
                "deposit" -> if (refuse) throw refusal("UTR used", Code.ALREADY_EXISTS) else mapOf("message" to "Request मिल गई")
                else -> null
            }
        }
        // The add page still holds 500 from before, so the retry reaches the pay page with that
        // amount once info loads.
        button("Add Points").performClick()
        shown("Amount: ₹500", "Pay to sg700@upi")
        rule.onNodeWithText("UTR / Transaction ID").performTextInput("UTR123")
        button("Send").performClick()
        // The ALREADY_EXISTS refusal is shown as the "Send नहीं हुआ: " prefix followed by the
        // server's message.
        shown("Send नहीं हुआ: UTR used")
        refuse = false
        button("Send").performClick()
        shown("Request मिल गई")
        // The typed amount is sent as the Long 500L, next to the view name and the UTR text.
        assertEquals(mapOf("view" to "deposit", "amount" to 500L, "utr" to "UTR123"), calls.last())
        // The pay page closes on a timer after success. It is still there after 1000 ms and gone
        // by 1600 ms, when the add page with its amount field returns.
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithText("Pay to sg700@upi").assertExists()
        rule.mainClock.advanceTimeBy(600)
        rule.onNodeWithText("Pay to sg700@upi").assertDoesNotExist()
        shown("Amount (₹)")
    }

    @Test fun job15ImbOrderIsCheckedAndCreditedByItsNode() {
        // With paymentMode "IMB", the pay step creates an order through view "imbOrder" instead of
        // asking for a UTR. The returned id ord7 is what the page shows and checks.
        serveFunds { d -> when (d["view"]) { "info" -> mapOf("paymentMode" to "IMB"); "imbOrder" -> mapOf("orderId" to "ord7"); else -> null } }
        val checks = mutableListOf<Any?>()
        // Records every order check. Answering "PENDING" means the payment is not done yet.
        FirebaseFunctions.serve("sg700ImbCheckOrder") { d -> checks += d; mapOf("status" to "PENDING") }
        val (uid, _) = openFunds()
        addPoints("300")
        shown("Order: ord7")
        assertEquals(mapOf("view" to "imbOrder", "amount" to 300L), calls.last())
        // A manual check sends only the order id and shows the pending text.
        button("Check Payment").performClick()
        shown("Payment अभी Pending है। अपने-आप जाँच जारी रहेगी।")
        assertEquals(listOf(mapOf("orderId" to "ord7")), checks)
        // The credit arrives through the database node pointRequests/uid/orderId, not through the
        // check call. The node's points, 500, are shown instead of the 300 that was typed.
        TestBackend.write("pointRequests/$uid/ord7", mapOf("status" to "APPROVED", "provider" to "IMB", "points" to 500))
        shown("₹500 आपके Wallet में जुड़ गए।")
        // After the credit is shown, the order page closes within 1600 ms.
        rule.mainClock.advanceTimeBy(1600)
        rule.onNodeWithText("Order: ord7").assertDoesNotExist()
    }

    @Test fun job16WithdrawSendsShowsClosedWindowsAndSendsToBank() {
        var refuse: String? = null
        // The info answer supplies one withdrawal window. The withdraw answer throws when refuse
        // holds a message and otherwise succeeds with an empty map.
        serveFunds { d ->
            when (d["view"]) {
                "info" -> mapOf("withdrawWindows" to listOf(mapOf("from" to "10:00 AM", "to" to "11:00 AM")))
                "withdraw" -> refuse?.let { throw refusal(it) } ?: emptyMap<String, Any>()
                else -> null
            }
        }
        openFunds()
        rule.onNodeWithText("Withdraw").performClick()
        rule.onNodeWithText("Points").performTextInput("200")
        button("Withdraw").performClick()
        shown("Withdrawal request Admin को भेज दी गई।")
        // Points go out as a Long. Each request carries a non-empty requestId that the app made,
        // because the test sends none.
        assertEquals(200L, calls.last()["points"])
        assertTrue((calls.last()["requestId"] as String).isNotEmpty())
        // "WITHDRAW_CLOSED" with the default FAILED_PRECONDITION code becomes the closed dialog,
        // which lists each window as "from - to".
        refuse = "WITHDRAW_CLOSED"
        rule.onNodeWithText("Points").performTextInput("200")
        button("Withdraw").performClick()
        rule.onNode(hasText("Withdrawal Currently Closed", substring = true)).assertIsDisplayed()
        shown("10:00 AM - 11:00 AM")
        rule.onNodeWithText("OK, Got It").performClick()
        // Any other FAILED_PRECONDITION message is shown as it is and also opens the bank details
        // form, checked here by its first label.
        refuse = "पहले Bank Details जोड़ें"
        button("Withdraw").performClick()
        shown("पहले Bank Details जोड़ें", "Account Holder Name")
    }

    @Test fun job17BankDetailsSaveTheSixFields() {
        var refuse = true
        // Only saveBank calls are refused, and only while refuse is true. The INVALID_ARGUMENT
        // text is shown after the "Save नहीं हुआ: " prefix.
        serveFunds { d -> if (d["view"] == "saveBank" && refuse) throw refusal("IFSC गलत है", Code.INVALID_ARGUMENT) else emptyMap<String, Any>() }
        openFunds()
        rule.onNodeWithText("Bank Details").performClick()
        val values = listOf("Ravi Kumar", "1234567890", "SBIN0001234", "ravi@upi", "9876543210", "9876500000")
        // Labels and values are paired by position, so the six fields are filled in order in one
        // pass.
        listOf("Account Holder Name", "Account Number", "IFSC", "UPI ID", "PhonePe Number", "Google Pay Number")
            .zip(values).forEach { (label, v) -> rule.onNodeWithText(label).performTextInput(v) }
        // The button is scrolled into view first, so the tap lands even if the form is taller than
        // the screen.
        button("Save").performScrollTo().performClick()
        rule.onNodeWithText("Save नहीं हुआ: IFSC गलत है").performScrollTo().assertIsDisplayed()
        refuse = false
        button("Save").performClick()
        rule.onNodeWithText("Bank Details Saved").performScrollTo().assertIsDisplayed()
        // Account and phone numbers are sent as the typed strings. Each field has its own key
        // beside view "saveBank".
        val keys = listOf("view", "holder", "account", "ifsc", "upi", "phonePe", "googlePay")
        // last with a predicate picks the newest saveBank request even if other funds calls were
        // recorded after it.
        assertEquals(keys.zip(listOf("saveBank") + values).toMap(), calls.last { it["view"] == "saveBank" })
    }

    @Test fun job18HistoryListsFromTheMenuAndBackPopsThenGoesHome() {
        // A fixed createdAt for the deposit item. whenText(at) gives the text the page is expected
        // to show for it.
        val at = 1_700_000_000_000L
        serveFunds { d ->
            when (d["view"]) {
                "deposits" -> mapOf("items" to listOf(mapOf("points" to 500, "utr" to "UTR9", "status" to "approved", "createdAt" to at)))
                "withdrawals" -> mapOf("items" to listOf(mapOf("points" to 200, "upi" to "ravi@upi", "status" to "REJECTED")))
                else -> null
            }
        }
        val (_, scenario) = openFunds()
        // Opening Funds shows all five menu entries.
        shown("Add Points", "Withdraw", "Bank Details", "Deposit History", "Withdrawal History")
        rule.onNodeWithText("Deposit History").performClick()
        shown("500 points", "Transaction ID: UTR9", "Status: approved", whenText(at))
        // A lowercase "approved" still gets colour 0xFF16A34A, while "REJECTED" below gets
        // 0xFFDC2626.
        assertEquals(Color(0xFF16A34A), colorOf("Status: approved"))
        // Back from a history page returns to the Funds menu. Only a further back from the menu
        // leaves Funds for home.
        TestBackend.back(scenario)
        rule.onNodeWithText("Withdrawal History").performClick()
        shown("200 points", "UPI: ravi@upi", "Status: REJECTED")
        assertEquals(Color(0xFFDC2626), colorOf("Status: REJECTED"))
        TestBackend.back(scenario)
        shown("Deposit History")
        TestBackend.back(scenario)
        shown("SG700", "Funds")
    }

    @Test fun historyRefreshReplacesAFailedFetch() {
        // Every funds call fails with UNAVAILABLE. FundsApi.message keeps that code's server text,
        // so the history page shows "down".
        serveFunds { throw refusal("down", Code.UNAVAILABLE) }
        // Composes FundsScreen alone for uid "u1". Raising the returned counter asks the screen to
        // fetch again.
        val refresh = TestBackend.startWithRefresh { FundsScreen("u1", null) {} }
        rule.onNodeWithText("Deposit History").performClick()
        shown("down")
        // Later calls get this answer. The item has no createdAt.
        serveFunds { mapOf("items" to listOf(mapOf("points" to 500, "utr" to "UTR9", "status" to "approved"))) }
        // Bumping the counter refetches, and the list replaces the error text.
        refresh.intValue++
        shown("500 points")
    }

    @Test fun fundsPayAlertsWithoutSettingsOrModeElseOpensPayFromTheCache() {
        // fundsPay takes its state as holders: the page stack, an alert pair of title and text,
        // the cached info map and the amount to pay.
        val stack = mutableStateListOf(FundsPage.ADD)
        val alert = mutableStateOf("" to "")
        val info = mutableStateOf<Map<*, *>?>(null)
        val amount = mutableLongStateOf(0L)
        // Nothing is served, so the info fetch fails and the settings alert text is set.
        settle { fundsPay(amount, stack, alert, info, 500) }
        assertEquals("Payment सेटिंग लोड नहीं हुई। इंटरनेट जाँचें।", alert.value.second)
        // Settings now load but carry no paymentMode, so a second alert is set and nothing is
        // pushed.
        serveFunds { mapOf("paymentDetails" to "x") }
        settle { fundsPay(amount, stack, alert, info, 500) }
        assertEquals("Admin ने अभी Payment QR या Payment Link सेट नहीं किया है।", alert.value.second)
        assertEquals(listOf(FundsPage.ADD), stack.toList())
        info.value = mapOf("paymentMode" to "UPI") // the server still answers without a mode
        // With a mode in the cached map, PAY is pushed and 700 is stored, so the cache alone
        // decides the mode here.
        settle { fundsPay(amount, stack, alert, info, 700) }
        assertEquals(listOf(FundsPage.ADD, FundsPage.PAY), stack.toList())
        assertEquals(700L, amount.longValue)
    }

    @Test fun withdrawRefusalsClosedBankOrMessageAndPreconditionClearsPending() {
        val windows = listOf("10:00" to "11:00")
        var closedWith: List<Pair<String, String>>? = null
        var bank = 0
        val pending = mutableStateOf<Pair<String, String>?>(null)
        val points = mutableStateOf("200")
        val msg = mutableStateOf("")
        val busy = mutableStateOf(true)
        // Before each refusal, resets pending to the request pair and busy to true. Afterwards it
        // checks that busy was cleared whatever the outcome.
        fun refusedWith(m: String, code: Code) {
            pending.value = "r1" to "200"
            busy.value = true
            serveFunds { throw refusal(m, code) }
            settle { withdrawRequest(200, "r1", { closedWith = it }, windows, { bank++ }, pending, points, msg, busy) }
            assertFalse(busy.value)
        }
        // Closed: the windows go to the closed callback, pending is cleared and no message is set.
        refusedWith("WITHDRAW_CLOSED", Code.FAILED_PRECONDITION)
        assertEquals(windows, closedWith)
        assertNull(pending.value)
        assertEquals("", msg.value)
        // Any other FAILED_PRECONDITION text runs the bank callback once, shows the raw server
        // text and clears pending.
        refusedWith("Add Bank Details first", Code.FAILED_PRECONDITION)
        assertEquals(1, bank)
        assertEquals("Add Bank Details first", msg.value)
        assertNull(pending.value)
        // Any other code prefixes "Withdrawal request नहीं गई: ". Pending keeps the same pair, the
        // bank callback does not run and the typed points stay.
        refusedWith("Server down", Code.INTERNAL)
        assertEquals("Withdrawal request नहीं गई: Server down", msg.value)
        assertEquals("r1" to "200", pending.value)
        assertEquals(1, bank)
        assertEquals("200", points.value)
    }

    @Test fun imbNodeCreditsOnceOnApprovedImbShowsFailureAndCheckShowsCreditOrStatus() {
        // The TestScope holds the delayed close, so the close runs only at advanceUntilIdle.
        val scope = TestScope()
        val done = mutableStateOf(false)
        val status = mutableStateOf("waiting")
        var closed = 0
        // The listener watches one request node. 300 is the fallback amount, and the last lambda
        // closes the page.
        FirebaseDatabase.getInstance().getReference("pointRequests/u1/o1")
            .addValueEventListener(PayScreenStatusListener(300, scope, done, status) { closed++ })
        // An approval from provider "UPI" leaves the status as it was. Only "IMB" approvals are
        // credited by this listener.
        TestBackend.write("pointRequests/u1/o1", mapOf("status" to "APPROVED", "provider" to "UPI", "points" to 500))
        assertEquals("waiting", status.value)
        TestBackend.write("pointRequests/u1/o1", mapOf("status" to "FAILED"))
        assertEquals("Payment असफल या रद्द। कोई पॉइंट नहीं जुड़ा।", status.value)
        // An IMB approval without points uses the 300 passed in.
        TestBackend.write("pointRequests/u1/o1", mapOf("status" to "APPROVED", "provider" to "IMB"))
        assertEquals("₹300 आपके Wallet में जुड़ गए।", status.value)
        // A second approval, even with 900 points, leaves the text unchanged, so the credit is
        // shown only once.
        TestBackend.write("pointRequests/u1/o1", mapOf("status" to "APPROVED", "provider" to "IMB", "points" to 900))
        assertEquals("₹300 आपके Wallet में जुड़ गए।", status.value)
        // Running the scope shows the close happened exactly once, after both approvals.
        scope.advanceUntilIdle()
        assertEquals(1, closed)

        // The served lambda reads reply on each call, so reassigning it changes the next answer.
        var reply: Map<String, Any?> = mapOf("status" to "EXPIRED")
        FirebaseFunctions.serve("sg700ImbCheckOrder") { reply }
        val checkDone = mutableStateOf(false)
        // A reply without a credit shows "Payment Status: " followed by its status.
        settle { payScreenCheckOrder(status, mutableStateOf("o2"), 300, scope, checkDone) { closed++ } }
        assertEquals("Payment Status: EXPIRED", status.value)
        // A credited reply uses its own amount, 450, instead of the 300 passed in.
        reply = mapOf("credited" to true, "amount" to 450)
        settle { payScreenCheckOrder(status, mutableStateOf("o2"), 300, scope, checkDone) { closed++ } }
        assertEquals("₹450 आपके Wallet में जुड़ गए।", status.value)
    }

    @Test fun unavailableKeepsTheServerTextElseSaysInternet() {
        // UNAVAILABLE keeps non-blank server text. Blank or null text falls back to the internet
        // message.
        assertEquals("Server busy", FundsApi.message(refusal("Server busy", Code.UNAVAILABLE)))
        assertEquals("Internet नहीं है। फिर से कोशिश करें।", FundsApi.message(refusal(" ", Code.UNAVAILABLE)))
        assertEquals("Internet नहीं है। फिर से कोशिश करें।", FundsApi.message(refusal(null, Code.UNAVAILABLE)))
    }
}
