package com.cyrinix.user

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
fun rememberBell(user: FirebaseUser): BellState {
    val database = remember { FirebaseDatabase.getInstance() }
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("bell", Context.MODE_PRIVATE)
    val seenMs = remember(user.uid) { mutableLongStateOf(prefs.getLong("seen_${user.uid}", 0L)) }
    val rawMessages = remember(user.uid) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val profileAt = remember(user.uid) { mutableLongStateOf(user.metadata?.creationTimestamp ?: 0L) }
    LaunchedEffect(user.uid) {
        (runCatching { database.getReference("profiles/${user.uid}/createdAt").get().await() }
            .getOrNull()?.value as? Number)?.toLong()
            ?.takeIf { it > 0L }
            ?.let { profileAt.longValue = it }
    }
    DisposableEffect(user.uid) {
        val messageRef = database.getReference("appConfig/adminNotifications")
        val seenRef = database.getReference("notificationReads/${user.uid}/adminSeenAt")
        val messageListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { rawMessages.value = snapshot.value as? Map<String, Any?> ?: emptyMap() }
            override fun onCancelled(error: DatabaseError) = Unit
        }
        val seenListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { seenMs.longValue = maxOf(seenMs.longValue, (snapshot.value as? Number)?.toLong() ?: 0L) }
            override fun onCancelled(error: DatabaseError) = Unit
        }
        messageRef.addValueEventListener(messageListener)
        seenRef.addValueEventListener(seenListener)
        onDispose { messageRef.removeEventListener(messageListener); seenRef.removeEventListener(seenListener) }
    }
    // Only messages from the last seven days are shown
    val weekAgo = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000
    val rows = rawMessages.value.values.filterIsInstance<Map<*, *>>()
        .mapNotNull { item ->
            val message = item["message"]?.toString().orEmpty()
            val created = (item["createdAt"] as? Number)?.toLong() ?: item["createdAt"]?.toString()?.toLongOrNull() ?: 0L
            val target = item["userUid"]?.toString().orEmpty()
            if (message.isBlank()) null else BellMessage(message, created).takeIf { (target.isEmpty() || target == user.uid) && created > profileAt.longValue && created >= weekAgo }
        }.sortedByDescending { it.createdAt }
    return BellState(rows, rows.count { it.createdAt > seenMs.longValue }) {
        val latest = rows.maxOfOrNull { it.createdAt } ?: 0L
        if (latest > seenMs.longValue) {
            seenMs.longValue = latest
            prefs.edit().putLong("seen_${user.uid}", latest).apply()
            FirebaseFunctions.getInstance("asia-southeast1").getHttpsCallable("sg700UserApp")
                .call(mapOf("view" to "bellSeen", "at" to latest))
        }
    }
}

private fun showDate(ms: Long): String = SimpleDateFormat("d/M/yyyy, h:mm:ss a", Locale("en", "IN")).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.format(Date(ms))

@Composable
fun NotificationsScreen(bell: BellState, wallet: Double?, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    LaunchedEffect(bell.rows.size) { bell.markSeen() }
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("Notifications", wallet)
        if (bell.rows.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("अभी कोई नया Update नहीं है", color = Color.Gray) }
        else LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(bell.rows) { row -> Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).border(1.dp, Color(0x22000000), RoundedCornerShape(14.dp)).padding(14.dp)) { Text(row.message, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Medium); Text(showDate(row.createdAt), modifier = Modifier.padding(top = 6.dp), color = Color.Gray, fontSize = 12.sp) } } }
    }
}
