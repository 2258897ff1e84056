/*
 * Drives a phone OTP flow through a WebView page. send calls a page function with the digits of
 * the number, and the page answers through a JavaScript bridge that posts back onto the main
 * thread. The pending success and error callbacks are held until the page reports back or a
 * 90-second timeout fires, and every outcome passes through finish, which clears them.
 * rememberWebOtp builds and loads the WebView once and destroys it on dispose, WebOtpLayer shows
 * it, and otpErrorHindi maps error codes to Hindi text.
 */
package com.cyrinix.user

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

class WebOtp(val view: WebView) {
    /**
     * Set to true once the page calls onReady; nothing in this class sets it back to false.
     */
    var ready by mutableStateOf(false)
    /**
     * True from send until finish, and WebOtpLayer goes full screen while it is true.
     */
    var active by mutableStateOf(false)

    private val main = Handler(Looper.getMainLooper())
    /**
     * These are the pending request's callbacks; finish takes and clears them, so each one fires
     * at most once.
     */
    private var sent: ((String) -> Unit)? = null
    private var failed: ((String) -> Unit)? = null
    private var timeout: Runnable? = null

    fun send(mobile: String, onSent: (String) -> Unit, onError: (String) -> Unit) {
        // Cancels an earlier request's timeout; that request's callbacks are overwritten and will
        // never be called.
        timeout?.let(main::removeCallbacks)
        sent = onSent
        failed = onError
        active = true
        // If the page never reports back within 90 s, finish reports "otp-timeout" through
        // onError; a new send replaces an earlier send's timeout.
        timeout = Runnable { finish(null, "otp-timeout") }.also { main.postDelayed(it, 90_000) }
        // Keeps only digits, so "+91 98765-43210" becomes "919876543210", and no quote can reach
        // the script string.
        val digits = mobile.filter(Char::isDigit)
        view.evaluateJavascript("sg700SendOtp('$digits')", null)
    }

    /**
     * Clears all state before invoking a callback, so the callback can start a new send; if both
     * arguments are null, no callback runs.
     */
    private fun finish(id: String?, error: String?) {
        timeout?.let(main::removeCallbacks)
        timeout = null
        val ok = sent
        val err = failed
        sent = null
        failed = null
        active = false
        // A non-null id takes precedence over an error.
        when {
            id != null -> ok?.invoke(id)
            error != null -> err?.invoke(error)
        }
    }

    /**
     * WebView calls these methods on a background thread, so each one posts its work to the main
     * looper.
     */
    inner class Bridge {
        @JavascriptInterface
        fun onReady() { main.post { ready = true } }

        @JavascriptInterface
        fun onSent(id: String) { main.post { finish(id, null) } }

        @JavascriptInterface
        fun onError(code: String) { main.post { finish(null, code) } }
    }
}

@Composable
fun rememberWebOtp(): WebOtp {
    val ctx = LocalContext.current
    val otp = remember {
        val wv = WebView(ctx)
        WebOtp(wv).also { otp ->
            wv.setBackgroundColor(0)
            // JavaScript is needed both for sg700SendOtp and for the bridge.
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
            wv.webViewClient = WebViewClient()
            // otp.html talks to the app through this bridge name.
            wv.addJavascriptInterface(otp.Bridge(), "SG700Otp")
            wv.loadUrl("https://app.example/otp.html")
        }
    }
    // The WebView is destroyed when this composable leaves the composition, and the WebOtp must
    // not be used afterwards.
    DisposableEffect(Unit) { onDispose { otp.view.destroy() } }
    return otp
}

/**
 * Hosts the OTP WebView: full screen while the OTP flow is active, otherwise a 72dp strip.
 */
@Composable
fun WebOtpLayer(otp: WebOtp, modifier: Modifier) {
    // The factory hands back the existing WebView rather than creating a new one, so the page
    // keeps its state across layout changes.
    AndroidView(
        factory = { _ -> otp.view },
        modifier = if (otp.active) Modifier.fillMaxSize() else modifier.fillMaxWidth().height(72.dp),
    )
}

/**
 * Returns Hindi text for known codes using a case-insensitive substring match, with the first
 * matching branch winning. For example, "auth/too-many-requests" hits the first branch. Unknown
 * codes return null so the caller can fall back.
 */
fun otpErrorHindi(code: String): String? {
    val e = code.lowercase()
    return when {
        e.contains("too-many-requests") || e.contains("blocked") || e.contains("unusual activity") ->
            "इस नंबर/फ\u093cोन से बहुत बार OTP माँगा गया है, इसलिए कुछ समय के लिए रोक लगी है। कुछ घंटे बाद फिर कोशिश करें।"

        // "format" counts only when "phone" also appears in the code.
        e.contains("invalid-phone-number") || (e.contains("format") && e.contains("phone")) ->
            "मोबाइल नंबर सही नहीं है। 10 digit नंबर डालें।"

        // Any code that mentions "quota" lands here.
        e.contains("quota-exceeded") || e.contains("quota") ->
            "अभी OTP सेवा व्यस्त है। थोड\u093cी देर बाद कोशिश करें।"

        e.contains("network") ->
            "Internet नहीं है। Internet चालू करके फिर कोशिश करें।"

        else -> null
    }
}
