package com.cyrinix.user

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/** Disposable that detaches the Firebase listener when leaving the screen. */
class ListenerDisposal(
    private val ref: DatabaseReference,
    private val listener: ValueEventListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the listener keeps firing after the screen is gone.
        ref.removeEventListener(listener)
    }
}
