package com.cyrinix.user

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun rememberWebOtp(): WebOtp {
    val ctx = LocalContext.current
    val otp = remember {
        val wv = WebView(ctx)
        WebOtp(wv).also { otp ->
            wv.setBackgroundColor(0)
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
            // A plain WebViewClient keeps navigation inside this WebView rather than handing links
            // to a browser.
            wv.webViewClient = WebViewClient()
            // otp.html talks to the app through this bridge name.
            wv.addJavascriptInterface(otp.Bridge(), "SG700Otp")
            wv.loadUrl("https://app.example/otp.html")
        }
    }
    // remember keeps one WebView across recompositions, so it is destroyed only when this
    // composable leaves composition. The returned WebOtp's view must not be used after that.
    DisposableEffect(Unit) { onDispose { otp.view.destroy() } }
    return otp
}

/**
 * Hosts the OTP WebView: full screen while the OTP flow is active, otherwise a 72dp strip.
 */
@Composable
fun WebOtpLayer(otp: WebOtp, modifier: Modifier) {
    AndroidView(
        factory = { _ -> otp.view },
        modifier = if (otp.active) Modifier.fillMaxSize() else modifier.fillMaxWidth().height(72.dp),
    )
}

fun otpErrorHindi(code: String): String? {
    val e = code.lowercase()
    // The first matching branch wins, so a code containing both "blocked" and "quota" gets the
    // rate-limit text. Matching ignores case, and unrecognised codes return null.
    return when {
        e.contains("too-many-requests") || e.contains("blocked") || e.contains("unusual activity") ->
            "इस नंबर/फ\u093cोन से बहुत बार OTP माँगा गया है, इसलिए कुछ समय के लिए रोक लगी है। कुछ घंटे बाद फिर कोशिश करें।"

        e.contains("invalid-phone-number") || (e.contains("format") && e.contains("phone")) ->
            "मोबाइल नंबर सही नहीं है। 10 digit नंबर डालें।"

        e.contains("quota-exceeded") || e.contains("quota") ->
            "अभी OTP सेवा व्यस्त है। थोड\u093cी देर बाद कोशिश करें।"

        e.contains("network") ->
            "Internet नहीं है। Internet चालू करके फिर कोशिश करें।"

        else -> null
    }
}
