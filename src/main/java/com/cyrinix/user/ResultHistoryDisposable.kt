/*
 * Removes the given ValueEventListener from its DatabaseReference when the Compose effect is
 * disposed, which stops Firebase updates once the effect leaves composition.
 */
package com.cyrinix.user

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class ResultHistoryDisposable(private val ref: DatabaseReference, private val listener: ValueEventListener) : DisposableEffectResult {
    override fun dispose() { ref.removeEventListener(listener) }
}
