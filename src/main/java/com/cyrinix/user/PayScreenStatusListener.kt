/*
 * Reacts to each change of a Firebase Realtime Database value. An APPROVED entry from provider IMB
 * triggers payScreenSuccess with the entry's points, and a FAILED entry writes a failure message.
 * Any other value leaves the screen unchanged.
 */
package com.cyrinix.user

import androidx.compose.runtime.MutableState
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope

// ════════════════════════ PAY SCREEN HELPERS ════════════════════════
class PayScreenStatusListener(
    private val amount: Long,
    private val scope: CoroutineScope,
    private val done: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val onDone: () -> Unit
) : ValueEventListener {
    override fun onDataChange(s: DataSnapshot) {
        // A null or non-map snapshot value returns without touching status.
        @Suppress("UNCHECKED_CAST") val m = s.value as? Map<String, Any?> ?: return
        when {
            // APPROVED from any other provider matches neither branch.
            m["status"] == "APPROVED" && m["provider"] == "IMB" -> payScreenSuccess(amount, scope, done, status, onDone, m["points"])
            m["status"] == "FAILED" -> status.value = "Payment असफल या रद्द। कोई पॉइंट नहीं जुड़ा।"
        }
    }
    override fun onCancelled(e: DatabaseError) {}
}
