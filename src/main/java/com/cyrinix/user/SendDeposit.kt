/*
 * Submits a deposit request with the amount and UTR via FundsApi.funds, shows the server message
 * or the error in status, then closes after a pause.
 */
package com.cyrinix.user

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Deposit (UTR ke saath) fund request bhejta hai. */
suspend fun sendDeposit(
    amount: Long,
    onClose: () -> Unit,
    utr: MutableState<String>,
    status: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        val p = mapOf("view" to "deposit", "amount" to amount, "utr" to utr.value)
        val res = FundsApi.funds(p)
        status.value = res["message"]?.toString() ?: "भेज दिया गया"
        // The 1.5 s pause keeps the status visible before onClose runs.
        delay(1500)
        onClose()
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) {
        status.value = "Send नहीं हुआ: " + FundsApi.message(e)
    }
    // A cancellation is rethrown above and skips this reset of sending.
    sending.value = false
}
