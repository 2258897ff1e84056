/*
 * Launches MainActivity under Robolectric to check the sign-in screen, the OTP flow and the home
 * screen. The OTP request runs through a WebView. The tests read the JavaScript the app evaluates
 * on it and answer through its SG700Otp bridge, playing the page's part. Home data comes from the
 * sg700UserApp callable that TestBackend.serveHome answers, and that callable also counts calls
 * for the refresh test.
 */
package com.cyrinix.user

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-3: start, sign-in with mobile and OTP, home. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun clean() = TestBackend.reset()

    @After fun close() = TestBackend.closeStarted()

    /**
     * Walks the decor view tree depth-first and keeps the last WebView seen. It throws if the
     * activity has none.
     */
    private fun webView(scenario: androidx.test.core.app.ActivityScenario<MainActivity>): WebView {
        var found: WebView? = null
        scenario.onActivity { a ->
            fun walk(v: android.view.View) {
                if (v is WebView) found = v
                if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(a.window.decorView)
        }
        return found!!
    }

    @Test fun startShowsSignInAndCreatesTheChannel() {
        TestBackend.start()
        rule.onNodeWithText("Send OTP").assertIsDisplayed()
        // The channel exists right after launch, with no user signed in.
        val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("wallet_credit"))
    }

    @Test fun signInWithMobileAndOtpReachesHome() {
        TestBackend.serveHome(1250, listOf(mapOf("name" to "KALYAN", "openText" to "03:45 PM", "closeText" to "05:45 PM")))
        val scenario = TestBackend.start()
        val web = webView(scenario)
        rule.onNodeWithText("Mobile Number").performTextInput("+91 98765-43210")
        rule.onNodeWithText("Send OTP").performClick()
        // Non-digits are stripped and the 91 country code is kept before the number goes to the
        // page.
        assertEquals("sg700SendOtp('919876543210')", shadowOf(web).lastEvaluatedJavascript)
        val bridge = shadowOf(web).getJavascriptInterface("SG700Otp") as WebOtp.Bridge
        // Reports a verification id as the page would, which lets the screen ask for the OTP.
        bridge.onSent("verif-1")
        rule.waitForIdle()
        rule.onNodeWithText("OTP").performTextInput("123456")
        rule.onNodeWithText("Verify OTP").performClick()
        rule.waitForIdle()
        // Any non-blank code signs in here, so 123456 with verif-1 gives a current user.
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        // The wallet is shown with two decimals, e.g. 1250 as ₹1250.00.
        rule.onNodeWithText("₹1250.00").assertIsDisplayed()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("KALYAN"))
        rule.onNodeWithText("KALYAN").assertIsDisplayed()
    }

    /**
     * Sends happen at 0 s and 60 s, there is no error at 100 s, and one otp-timeout arrives at 150
     * s. The timeout therefore falls between 40 and 90 seconds after a send. The first send's
     * timer must have been dropped, or it would have fired by 100 s or added a second error.
     */
    @Test fun aSecondOtpRequestReplacesTheFirstTimeout() {
        val otp = WebOtp(WebView(ApplicationProvider.getApplicationContext()))
        val errors = mutableListOf<String>()
        otp.send("9876543210", {}, { errors += it })
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS)
        otp.send("9876543210", {}, { errors += it })
        shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), errors)
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.SECONDS)
        assertEquals(listOf("otp-timeout"), errors)
    }

    @Test fun refusedOtpShowsHindiAndBlankMobileSendsNothing() {
        val scenario = TestBackend.start()
        val web = webView(scenario)
        rule.onNodeWithText("Send OTP").performClick()
        rule.onNodeWithText("मोबाइल नंबर डालें").assertIsDisplayed()
        // A blank number is refused in the app, before any JavaScript reaches the WebView.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        rule.onNodeWithText("Mobile Number").performTextInput("9876543210")
        rule.onNodeWithText("Send OTP").performClick()
        (shadowOf(web).getJavascriptInterface("SG700Otp") as WebOtp.Bridge).onError("auth/too-many-requests")
        rule.waitForIdle()
        // otpErrorHindi must map this code, because the !! fails the test on null.
        rule.onNodeWithText(otpErrorHindi("auth/too-many-requests")!!).assertIsDisplayed()
    }

    @Test fun homeShowsWalletAndPullToRefreshAsksAgain() {
        TestBackend.signIn()
        val calls = mutableListOf<Any?>()
        TestBackend.serveHome(300.5, emptyList(), calls)
        TestBackend.start()
        rule.onNodeWithText("₹300.50").assertIsDisplayed()
        // Counted after the first load, so only the pull's call is added.
        val before = calls.size
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        rule.waitForIdle()
        assertEquals(before + 1, calls.size)
    }

    @Test fun everyHomeEntryOpensItsScreenAndBackReturns() {
        TestBackend.signIn()
        TestBackend.serveHome(10, emptyList())
        val scenario = TestBackend.start()
        // Maps each home entry's text to the title of the screen it opens. Several titles differ
        // from their entries, e.g. Passbook opens Transaction History.
        val titles = mapOf("SG Starline" to "SG Starline", "SG Jackpot" to "SG JACKPOT", "My Bids" to "My Bids",
            "Charts" to "Game Chart", "Funds" to "Funds", "Passbook" to "Transaction History", "Guessing" to "Guessing",
            "Game Rate" to "Game Rate", "Time Table" to "Time Table", "Game Rules" to "Game Rules", "Settings" to "Setting",
            "Support" to "🎧 Support", "🔔 Notifications" to "Notifications")
        titles.forEach { (entry, title) ->
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(entry))
            rule.onNodeWithText(entry).performClick()
            rule.onNodeWithText(title).assertIsDisplayed()
            TestBackend.back(scenario)
            rule.waitForIdle()
        }
        // Ends back on home after the last entry.
        rule.onNodeWithText("SG700").assertIsDisplayed()
    }
}
