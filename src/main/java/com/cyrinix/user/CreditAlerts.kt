/*
 * Watches a user's point requests in Firebase Realtime Database and announces each one that turns
 * approved with both a system notification and an in-app banner. rememberCreditBanner holds the
 * listener and writes the approved amount into a MutableState, which the caller hands to
 * CreditBanner. CreditBanner slides the banner in, then clears the same state after 4 seconds or
 * on a tap. AskNotificationPermission requests the runtime permission that notify checks on API 33
 * and above, since without it notify posts nothing.
 */
package com.cyrinix.user

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.delay

private const val CHANNEL = "wallet_credit"

/** The app's notification channel (API 26+). */
object Push {
    /**
     * Called on every notify; recreating a channel with an existing ID does not duplicate it, so
     * repeated calls are harmless.
     */
    fun channel(ctx: Context) {
        if (Build.VERSION.SDK_INT >= 26)
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL, "Wallet Credit", NotificationManager.IMPORTANCE_HIGH))
    }
}

private fun notify(ctx: Context, points: Long) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    Push.channel(ctx)
    // On API 33+ without the permission this returns silently, so the banner still shows but no
    // notification appears; older APIs skip the check.
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent,
    // and SINGLE_TOP reuses MainActivity if it is already on top.
    val pi = PendingIntent.getActivity(ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val n = NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle("\u2705 \u20B9$points Credited")
        .setContentText("\u20B9$points आपके Wallet में जुड़ गए।")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true).setContentIntent(pi).build()
    // IDs fall in 0..99999, so a time of 1700000012345 ms gives 12345; a later post whose time has
    // the same remainder replaces the earlier notification.
    nm.notify((System.currentTimeMillis() % 100000).toInt(), n)
}

/**
 * The permission result is ignored, and the effect runs once each time this enters composition, so
 * it asks at most once per entry.
 */
@Composable
fun AskNotificationPermission() {
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) {}
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/** Returns state: null = none, else approved points amount (shows banner + notification). */
@Composable
fun rememberCreditBanner(uid: String): MutableState<Long?> {
    val ctx = LocalContext.current
    val shown = remember { mutableStateOf<Long?>(null) }
    // Keyed on uid, so a new uid removes the old listener and starts with an empty seen set and
    // first set to true again.
    DisposableEffect(uid) {
        val seen = HashSet<String>()
        var first = true
        val ref = FirebaseDatabase.getInstance().getReference("pointRequests/$uid")
            .limitToLast(20)
        val l = object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                for (c in snap.children) {
                    val id = c.key ?: continue
                    val st = c.child("status").value?.toString()?.uppercase()
                    // seen.add runs before the !first test, so approvals present in the first
                    // snapshot are recorded but never announced. Later snapshots repeat them, and
                    // add then returns false. If request A is already approved at load, it stays
                    // silent; when B later turns approved, only B fires.
                    if (st == "APPROVED" && seen.add(id) && !first) {
                        // A missing or non-numeric points value gives 0.
                        val pts = (c.child("points").value as? Number)?.toLong() ?: 0L
                        // If one snapshot holds several new approvals, each posts a notification
                        // but the banner keeps only the last amount.
                        shown.value = pts
                        notify(ctx, pts)
                    }
                }
                first = false
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(l)
        onDispose { ref.removeEventListener(l) }
    }
    return shown
}

@Composable
fun CreditBanner(state: MutableState<Long?>) {
    val pts = state.value
    // The last amount shown, which the exit slide keeps showing after pts turns null.
    val last = remember { mutableStateOf(0L) }
    if (pts != null) last.value = pts
    // Keyed on pts, so a new amount restarts the timer. If 50 arrives and then 100 arrives 2 s
    // later, the banner clears 4 s after the 100. A tap sets null, which cancels the pending
    // delay.
    LaunchedEffect(pts) {
        if (pts != null) { delay(4000); state.value = null }
    }
    // Offsets of minus the full height make the banner enter from above and leave upward.
    AnimatedVisibility(visible = pts != null,
        enter = slideInVertically { -it },
        exit = slideOutVertically { -it }
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp)
                .background(Color(0xFF16A34A), RoundedCornerShape(16.dp))
                .clickable { state.value = null }.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("✅", fontSize = 26.sp)
            Column(Modifier.padding(start = 12.dp)) {
                Text("₹${pts ?: last.value} Credited", color = Color.White,
                    fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text("आपके Wallet में points जुड़ गए।",
                    color = Color(0xFFDCFCE7), fontSize = 14.sp)
            }
        }
    }
}
