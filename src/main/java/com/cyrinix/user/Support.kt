/*
 * Builds the Support screen, where a user picks one of four languages, sends a message to the
 * admin through Firebase Realtime Database, and sees their messages and the admin's replies as one
 * timeline, newest first. SupportScreen listens to supportMessages/uid and supportReplies/uid. It
 * merges each message with the replies stored under the same push key. Send writes a new record
 * under the signed-in user's messages node. rememberSupportUnread watches the same replies node
 * and counts replies whose readByUser flag is not set to true. The chosen language is kept in
 * private SharedPreferences.
 */
package com.cyrinix.user

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** The Support screen's texts in one language. */
class SupportText(
    val write: String, val hint: String, val send: String, val sending: String, val empty: String, val sent: String,
    val failed: String, val history: String, val none: String, val admin: String, val user: String,
)

/**
 * Keyed by language name, and the keys must match those offered by the picker and stored in
 * preferences, because SupportScreen uses getValue, which throws for a missing key.
 */
private val SUPPORT_TEXT = mapOf(
    "Hindi" to SupportText(
        write = "अपनी समस्या / संदेश लिखें",
        hint = "यहाँ अपनी समस्या / संदेश लिखें...",
        send = "संदेश भेजें",
        sending = "भेज रहे हैं...",
        empty = "कृपया मैसेज लिखें",
        sent = "मैसेज एडमिन को भेज दिया गया",
        failed = "मैसेज नहीं भेजा गया: ",
        history = "आपके Support संदेश और Admin के जवाब",
        none = "अभी कोई Support संदेश नहीं",
        admin = "🛡 Admin का जवाब",
        user = "👤 आपका संदेश"
    ),
    "Telugu" to SupportText(
        write = "మీ సమస్య / సందేశం రాయండి",
        hint = "ఇక్కడ మీ సమస్య / సందేశం రాయండి...",
        send = "సందేశం పంపండి",
        sending = "పంపుతున్నాం...",
        empty = "దయచేసి సందేశం రాయండి",
        sent = "సందేశం Admin కు పంపబడింది",
        failed = "సందేశం పంపబడలేదు: ",
        history = "మీ Support సందేశాలు మరియు Admin సమాధానాలు",
        none = "ఇంకా Support సందేశాలు లేవు",
        admin = "🛡 Admin సమాధానం",
        user = "👤 మీ సందేశం"
    ),
    "Kannada" to SupportText(
        write = "ನಿಮ್ಮ ಸಮಸ್ಯೆ / ಸಂದೇಶ ಬರೆಯಿರಿ",
        hint = "ಇಲ್ಲಿ ನಿಮ್ಮ ಸಮಸ್ಯೆ / ಸಂದೇಶ ಬರೆಯಿರಿ...",
        send = "ಸಂದೇಶ ಕಳುಹಿಸಿ",
        sending = "ಕಳುಹಿಸಲಾಗುತ್ತಿದೆ...",
        empty = "ದಯವಿಟ್ಟು ಸಂದೇಶ ಬರೆಯಿರಿ",
        sent = "ಸಂದೇಶವನ್ನು Admin ಗೆ ಕಳುಹಿಸಲಾಗಿದೆ",
        failed = "ಸಂದೇಶ ಕಳುಹಿಸಲಾಗಲಿಲ್ಲ: ",
        history = "ನಿಮ್ಮ Support ಸಂದೇಶಗಳು ಮತ್ತು Admin ಉತ್ತರಗಳು",
        none = "ಇನ್ನೂ ಯಾವುದೇ Support ಸಂದೇಶ ಇಲ್ಲ",
        admin = "🛡 Admin ಉತ್ತರ",
        user = "👤 ನಿಮ್ಮ ಸಂದೇಶ"
    ),
    "English" to SupportText(
        write = "Write your problem / message",
        hint = "Write your problem / message here...",
        send = "Send Message",
        sending = "Sending...",
        empty = "Please write a message",
        sent = "Message sent to Admin",
        failed = "Message not sent: ",
        history = "Your Support messages and Admin replies",
        none = "No Support messages yet",
        admin = "🛡 Admin Reply",
        user = "👤 Your Message"
    )
)

/**
 * Gives a live unread-reply count for uid. The value updates whenever the database listener fires
 * and is 0 until the first snapshot arrives.
 */
@Composable
fun rememberSupportUnread(uid: String): Int {
    // Keyed on uid so the count goes back to 0 when uid changes, rather than showing the previous
    // user's total.
    var count by remember(uid) { mutableIntStateOf(0) }
    // Keyed on uid, so a new uid removes the old listener and attaches a new one to the new path.
    DisposableEffect(uid) {
        val replies = FirebaseDatabase.getInstance().getReference("supportReplies/$uid")
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Counts the replies in each message's thread (as SupportScreen reads them) whose
                // readByUser is anything but Boolean true, so a missing flag or a "true" string
                // counts as unread.
                count = snapshot.children.sumOf { t -> t.children.count { it.child("readByUser").value != true } }
            }
            // A cancelled listener leaves the last count in place instead of resetting it.
            override fun onCancelled(error: DatabaseError) {
                // silent
            }
        }
        replies.addValueEventListener(listener)
        // Removing the listener on dispose stops database callbacks from writing to state once the
        // caller leaves composition.
        onDispose { replies.removeEventListener(listener) }
    }
    return count
}

@Composable
fun SupportScreen(uid: String, name: String, mobile: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // Both snapshots stay null until the first callback, which lets the empty-history text tell
    // "still loading" apart from "nothing sent".
    var messages by remember { mutableStateOf<DataSnapshot?>(null) }
    var replies by remember { mutableStateOf<DataSnapshot?>(null) }
    var message by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var success by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Remembered so the preferences lookup runs once per composition lifetime.
    val prefs = remember { context.getSharedPreferences("sg700_support", Context.MODE_PRIVATE) }
    // Read only at first composition. A stored value that isn't a key of SUPPORT_TEXT falls back
    // to Hindi, so the getValue below can't fail.
    var lang by remember {
        val saved = prefs.getString("lang", "Hindi") ?: "Hindi"
        mutableStateOf(if (saved in SUPPORT_TEXT) saved else "Hindi")
    }
    val t = SUPPORT_TEXT.getValue(lang)

    // Each listener replaces its snapshot whole on every change. Both are removed together on
    // dispose or when uid changes.
    DisposableEffect(uid) {
        val db = FirebaseDatabase.getInstance()
        val messageRef = db.getReference("supportMessages/$uid")
        val replyRef = db.getReference("supportReplies/$uid")
        val messageListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { messages = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        }
        val replyListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { replies = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        }
        messageRef.addValueEventListener(messageListener)
        replyRef.addValueEventListener(replyListener)
        onDispose {
            messageRef.removeEventListener(messageListener)
            replyRef.removeEventListener(replyListener)
        }
    }

    // Recomputed only when either snapshot object changes, not on every keystroke in the message
    // field.
    val items = remember(messages, replies) {
        val result = mutableListOf<SupportItem>()
        messages?.children?.forEach { child ->
            result += SupportItem(false, child.child("message").value?.toString() ?: "", (child.child("createdAt").value as? Number)?.toLong() ?: 0L)
            // Replies for a message sit under supportReplies/uid at the same child key, so only
            // replies whose key matches an existing message are shown. Replies under any other key
            // are dropped.
            val threadKey = child.key.orEmpty()
            replies?.child(threadKey)?.children?.forEach { reply ->
                result += SupportItem(true, reply.child("message").value?.toString() ?: "", (reply.child("createdAt").value as? Number)?.toLong() ?: 0L)
            }
        }
        // Newest first. For example, a message at 1000 with a reply at 2000 lists the reply above
        // the message.
        result.sortedByDescending { it.at }
    }
    // Fixed pattern, India locale and Kolkata time zone, so times read the same whatever the
    // device settings. A createdAt of 0 prints as 1/1/1970, 5:30:00 in the morning.
    val dateFormat = remember {
        SimpleDateFormat("d/M/yyyy, h:mm:ss a", Locale("en", "IN")).apply {
            timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        }
    }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop("🎧 Support", null)
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Column(
                    Modifier.fillMaxWidth().background(
                        Brush.linearGradient(listOf(topA, topB)),
                        RoundedCornerShape(16.dp)
                    ).padding(14.dp)
                ) {
                    // Falls back to placeholder text when the name or mobile is blank or
                    // whitespace.
                    Text(name.ifBlank { "STAR700 USER" }, color = Color.White, fontWeight = FontWeight.Bold)
                    Text(mobile.ifBlank { "Mobile Number" }, color = Color(0xFFBFDBFE), fontSize = 14.sp)
                }
            }
            item {
                Text("Choose Language / भाषा चुनें", color = ink, fontWeight = FontWeight.Bold)
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The first value of each pair is the key that is stored and looked up. The
                    // second is only the label shown on the button.
                    listOf("Hindi" to "हिंदी", "Telugu" to "తెలుగు", "Kannada" to "ಕನ್ನಡ", "English" to "English").forEach { (key, label) ->
                        Box(
                            Modifier.weight(1f).height(42.dp)
                                .background(if (lang == key) topA else Color.White, RoundedCornerShape(12.dp))
                                .border(1.dp, Color(0xFFBFDBFE), RoundedCornerShape(12.dp))
                                .clickable { lang = key; status = ""; prefs.edit().putString("lang", key).apply() },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(label, color = if (lang == key) Color.White else ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            item {
                Text(t.write, color = ink, fontWeight = FontWeight.Bold)
                BasicTextField(
                    value = message,
                    onValueChange = { message = it.take(2000) },
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth().heightIn(min = 110.dp)
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .border(1.5.dp, Color(0xFFBFDBFE), RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    textStyle = TextStyle(fontSize = 16.sp),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The hint shows only when the field is truly empty. A single space
                            // hides it even though sending would still be refused as blank.
                            if (message.isEmpty()) Text(t.hint, color = Color.Gray)
                            inner()
                        }
                    }
                )
                Box(
                    Modifier.padding(top = 10.dp).fillMaxWidth().height(52.dp)
                        .background(greenBtn, RoundedCornerShape(14.dp))
                        .clickable(enabled = !sending) {
                            // isBlank rejects whitespace-only text before any database call is
                            // made.
                            if (message.isBlank()) {
                                success = false
                                status = t.empty
                            } else {
                                sending = true
                                status = ""
                                success = false
                                scope.launch {
                                    try {
                                        // With no signed-in user, checkNotNull throws. The catch
                                        // below then shows the failed text with the exception
                                        // message.
                                        val userId = checkNotNull(FirebaseAuth.getInstance().currentUser).uid
                                        // push creates a new unique child key, which is also saved
                                        // inside the record as id.
                                        val ref = FirebaseDatabase.getInstance().getReference("supportMessages/$userId").push()
                                        // await suspends until the database confirms the write. If
                                        // the write lands on the node being listened to, the
                                        // message listener then delivers it and it appears in the
                                        // history.
                                        ref.setValue(mapOf(
                                            "id" to (ref.key ?: ""),
                                            "uid" to userId,
                                            "supportLanguage" to lang,
                                            "message" to message.trim(),
                                            "createdAt" to System.currentTimeMillis(),
                                            "status" to "open"
                                        )).await()
                                        // The field is cleared only after a confirmed write, so a
                                        // failed send keeps the user's text for retrying.
                                        message = ""
                                        success = true
                                        status = t.sent
                                    } catch (error: Exception) {
                                        success = false
                                        status = t.failed + error.message
                                    } finally {
                                        // Runs on success and failure alike, so the button never
                                        // stays locked in its sending state.
                                        sending = false
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The button label follows the sending flag, so it shows the in-progress text
                    // for the whole write.
                    Text(if (sending) t.sending else t.send, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
                }
                // Green for a confirmed send, red for the empty-input warning or a failure.
                if (status.isNotEmpty()) Text(status, color = if (success) Color(0xFF16A34A) else Color(0xFFDC2626), modifier = Modifier.padding(top = 6.dp))
                Text(t.history, color = ink, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
                // Shown only after the first messages snapshot has arrived and the merged list is
                // empty.
                if (messages != null && items.isEmpty()) {
                    Text(t.none, color = Color.Gray, modifier = Modifier.padding(top = 6.dp))
                }
            }
            // The explicit receiver makes the call go to the LazyListScope items function rather
            // than the local list of the same name.
            this.items(items) { item ->
                Column(
                    Modifier.fillMaxWidth().background(if (item.isAdmin) Color(0xFFF0FDF4) else avatarSoft, RoundedCornerShape(16.dp))
                        .border(1.dp, if (item.isAdmin) Color(0xFFA7F3D0) else Color(0xFFBFDBFE), RoundedCornerShape(16.dp))
                        .padding(14.dp)
                ) {
                    // Admin replies and the user's own messages get different headers and colors,
                    // based on the isAdmin flag set when the list was merged.
                    Text(if (item.isAdmin) t.admin else t.user, color = if (item.isAdmin) Color(0xFF047857) else topB, fontWeight = FontWeight.Bold)
                    Text(item.message, color = ink, modifier = Modifier.padding(top = 5.dp))
                    // Formats the millisecond timestamp with the shared Kolkata-time formatter.
                    Text(dateFormat.format(Date(item.at)), color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}
