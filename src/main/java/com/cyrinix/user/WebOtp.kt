package com.cyrinix.user

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class WebOtp(val view: WebView) {
    var ready by mutableStateOf(false)
    var active by mutableStateOf(false)

    private val main = Handler(Looper.getMainLooper())
    private var sent: ((String) -> Unit)? = null
    private var failed: ((String) -> Unit)? = null
    private var timeout: Runnable? = null

    fun send(mobile: String, onSent: (String) -> Unit, onError: (String) -> Unit) {
        sent = onSent
        failed = onError
        active = true
        // If the page never reports back within 90 s, finish reports "otp-timeout" through
        // onError.
        timeout = Runnable { finish(null, "otp-timeout") }.also { main.postDelayed(it, 90_000) }
        // Only digits reach the script, so no quote from the input can land inside the JS string.
        // For example, "+91 98765-43210" becomes "919876543210".
        val digits = mobile.filter(Char::isDigit)
        view.evaluateJavascript("sg700SendOtp('$digits')", null)
    }

    /**
     * Callbacks are cleared before one is invoked, so a late second result finds them null. Each
     * send reports at most once.
     */
    private fun finish(id: String?, error: String?) {
        timeout?.let(main::removeCallbacks)
        timeout = null
        val ok = sent
        val err = failed
        sent = null
        failed = null
        active = false
        when {
            id != null -> ok?.invoke(id)
            error != null -> err?.invoke(error)
        }
    }

    /**
     * JavaScript calls arrive off the main thread, so each method posts to main before touching
     * state or callbacks.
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
