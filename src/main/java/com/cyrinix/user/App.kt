/*
 * Chooses between phone sign-in and the signed-in app from one remembered Firebase user, which
 * SignInScreen refreshes through its callback after a successful credential sign-in. SignedIn
 * loads the home map from the sg700UserApp call each time the refresh key changes and reads the
 * wallet from it. It routes among screens by a label string, and each screen gets a back lambda
 * that resets the label to home. Sign-in takes two steps: the OTP helper sends a code and hands
 * back a verification id, and that id plus the typed code make the phone credential.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthProvider
import kotlinx.coroutines.launch

/** The root: sign-in while nobody is signed in, else home and the screens it opens. */
@Composable
fun app() {
    MaterialTheme {
        // Read once when first composed; in this code it changes only when SignInScreen's callback
        // reads currentUser again.
        var user by remember { mutableStateOf(FirebaseAuth.getInstance().currentUser) }
        Box(Modifier.fillMaxSize().background(topA).systemBarsPadding()) {
            PullRefreshRoot {
                // Copied to a local val because a delegated state property cannot be smart-cast,
                // and SignedIn needs a non-null user.
                val u = user
                if (u == null) SignInScreen { user = FirebaseAuth.getInstance().currentUser } else SignedIn(u)
            }
        }
    }
}

@Composable
private fun SignedIn(user: FirebaseUser) {
    AskNotificationPermission()
    val banner = rememberCreditBanner(user.uid)
    val bell = rememberBell(user)
    val supportUnread = rememberSupportUnread(user.uid)
    var home by remember { mutableStateOf<Map<*, *>?>(null) }
    // Keyed on the refresh value, so each new value reloads home. A failed call is swallowed, so
    // home keeps its last map, or stays null on the first load.
    LaunchedEffect(LocalRefresh.current) {
        try { home = FundsApi.call("sg700UserApp", mapOf("view" to "home")) } catch (e: Exception) { }
    }
    // Null until home loads, or when "wallet" is absent or not a number; every screen takes this
    // nullable value.
    val wallet = (home?.get("wallet") as? Number)?.toDouble()
    // An empty label means home. Any label not matched below, including "", falls through to
    // HomeScreen, whose onOpen sets it; tapping Funds, for example, sets "Funds".
    var screen by remember { mutableStateOf("") }
    val back = { screen = "" }
    Box(Modifier.fillMaxSize()) {
        when (screen) {
            "SG Starline" -> SlotFlow(SlotType.STARLINE, wallet, user.uid, back)
            "SG Jackpot" -> SlotFlow(SlotType.JACKPOT, wallet, user.uid, back)
            "My Bids" -> MyBidsFlow(home, wallet, back)
            "Charts" -> ChartsFlow(home, wallet, back)
            "Funds" -> FundsScreen(user.uid, wallet, back)
            "Passbook" -> PassbookScreen(wallet, back)
            "Guessing" -> GuessingScreen(wallet, back)
            "Game Rate" -> GameRateScreen(wallet, back)
            "Time Table" -> TimeTableScreen(home, wallet, back)
            "Game Rules" -> GameRulesScreen(wallet, back)
            "Settings" -> SettingsScreen(back)
            "Support" -> SupportScreen(user.uid, home?.get("name")?.toString().orEmpty(), home?.get("mobile")?.toString().orEmpty(), back)
            "Notifications" -> NotificationsScreen(bell, wallet, back)
            else -> HomeScreen(home, wallet, bell.unread, supportUnread) { screen = it }
        }
        // Composed after the screen inside the same Box, so the banner draws over it.
        CreditBanner(banner)
    }
}

/** Mobile number -> the OTP page sends the code -> the typed code signs in. */
@Composable
private fun SignInScreen(onSignedIn: () -> Unit) {
    val otp = rememberWebOtp()
    val scope = rememberCoroutineScope()
    var mobile by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Null until the send succeeds; the OTP field and the Verify button appear only once it holds
    // an id.
    var verificationId by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().background(pageBg)) {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Text("SG700 Login", color = topA, fontSize = 24.sp, fontWeight = FontWeight.Black)
            // Length is capped at 16 characters, but nothing here filters to digits, so signs and
            // spaces reach otp.send.
            OutlinedTextField(mobile, { mobile = it.take(16) }, Modifier.fillMaxWidth().padding(top = 16.dp),
                label = { Text("Mobile Number") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            Button(onClick = {
                if (mobile.isBlank()) message = "मोबाइल नंबर डालें"
                else {
                    message = ""
                    // On failure, the text from otpErrorHindi is shown, or the raw error when it
                    // returns null.
                    otp.send(mobile, { verificationId = it; message = "OTP भेज दिया गया" }, { message = otpErrorHindi(it) ?: it })
                }
            }, Modifier.fillMaxWidth().padding(top = 10.dp), enabled = !otp.active) { Text("Send OTP") }
            // Local copy so the click lambda below captures a non-null id.
            val id = verificationId
            if (id != null) {
                // Keeps digits only and at most six; pasting "12 34-567" leaves "123456".
                OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth().padding(top = 16.dp),
                    label = { Text("OTP") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                Button(onClick = {
                    if (code.isBlank()) message = "OTP डालें"
                    else scope.launch {
                        try {
                            // await suspends until the Firebase task finishes and throws on
                            // failure, so onSignedIn runs only after a real sign-in and any error
                            // lands in the catch below.
                            FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id, code)).await()
                            onSignedIn()
                        } catch (e: Exception) { message = e.message ?: "OTP सही नहीं है" }
                    }
                }, Modifier.fillMaxWidth().padding(top = 10.dp)) { Text("Verify OTP") }
            }
            // Status and error messages share this one red line.
            if (message.isNotEmpty()) Text(message, Modifier.padding(top = 12.dp), color = Color(0xFFDC2626))
        }
        // Drawn last in the Box so the OTP layer sits over the form, pinned to the bottom.
        WebOtpLayer(otp, Modifier.align(Alignment.BottomCenter))
    }
}
