/*
 * Checks the order in orderId once against the backend after showing a checking message. It then
 * hands off to payScreenSuccess when the reply says credited, or otherwise writes a pending,
 * other-status or error message into status.
 */
package com.cyrinix.user

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun payScreenCheckOrder(
    status: MutableState<String>,
    orderId: MutableState<String>,
    amount: Long,
    scope: CoroutineScope,
    done: MutableState<Boolean>,
    onDone: () -> Unit
) {
    status.value = "IMB पर भुगतान जाँच रहे हैं..."
    try {
        val r = FundsApi.call("sg700ImbCheckOrder", mapOf("orderId" to orderId.value))
        when {
            // Only a Boolean true counts here; a String "true" falls through to the status
            // branches.
            r["credited"] == true -> payScreenSuccess(amount, scope, done, status, onDone, r["amount"])
            r["status"] == "PENDING" -> status.value = "Payment अभी Pending है। अपने-आप जाँच जारी रहेगी।"
            else -> status.value = "Payment Status: ${r["status"] ?: "Pending"}"
        }
    } catch (e: Exception) {
        status.value = "Status अभी नहीं मिला: ${FundsApi.message(e)}. Automatic check जारी रहेगा।"
    }
}
