package com.cyrinix.user

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import org.robolectric.Shadows.shadowOf

/** Test helpers: a clean back end, a signed-in user, the app started, and a system back. */
object TestBackend {
    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    fun reset() {
        FirebaseDatabase.reset()
        FirebaseFunctions.reset()
        FirebaseAuth.reset()
    }

    /** Signs in through the sign-in service's stand-in, as the sign-in screen does; returns the uid. */
    fun signIn(verificationId: String = "test-user"): String {
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, "123456"))
        idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** The home callable: each call is counted in [calls]. */
    fun serveHome(wallet: Number, markets: List<Map<String, Any?>>, calls: MutableList<Any?> = mutableListOf()) {
        FirebaseFunctions.serve("sg700UserApp") { data ->
            calls += data
            if ((data as Map<*, *>)["view"] == "home") mapOf("wallet" to wallet, "markets" to markets) else emptyMap<String, Any>()
        }
    }

    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    /** Closes what the test started (call it in @After). */
    fun closeStarted() {
        started.forEach { runCatching { it.close() } }
        started.clear()
    }

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { started += it }

    /** Starts the app showing only [screen], under a refresh value that the test moves as a pull does. */
    fun startWithRefresh(screen: @Composable () -> Unit): MutableIntState {
        val refresh = mutableIntStateOf(0)
        start().onActivity { it.setContent { CompositionLocalProvider(LocalRefresh provides refresh.intValue) { screen() } } }
        return refresh
    }

    fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
