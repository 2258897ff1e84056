/*
 * Posts the form's market, side and tokenised numbers through guess. Success clears msg and
 * reloads, and failure puts the error in msg. Busy is reset in both cases.
 */
package com.cyrinix.user

import androidx.compose.runtime.MutableState

suspend fun submitWriteCard(
    load: () -> Unit, market: MutableState<String>, side: MutableState<String>,
    digits: MutableState<String>, panas: MutableState<String>, jodis: MutableState<String>,
    msg: MutableState<String>, busy: MutableState<Boolean>
) {
    try {
        // Jodis are sent only when side is OPEN; any other side sends an empty list.
        guess(mapOf(
            "view" to "post",
            "market" to market.value, "side" to side.value,
            "digits" to tokens(digits.value),
            "panas" to tokens(panas.value),
            "jodis" to if (side.value == "OPEN") tokens(jodis.value) else emptyList<String>()
        ))
        msg.value = ""; load()
    } catch (e: Exception) { msg.value = "पोस्ट नहीं हुई: " + (e.message ?: "") }
    busy.value = false
}
