/*
 * Sends a withdrawal of points, keyed by requestId, through FundsApi.funds and writes the outcome
 * into the caller's screen state. On success it clears pending and the amount field and sets msg.
 * On failure it routes by the error message: to onClosed with windows, to onNeedBank, or to a
 * generic msg.
 */
package com.cyrinix.user

import androidx.compose.runtime.MutableState
import com.google.firebase.functions.FirebaseFunctionsException
import kotlinx.coroutines.CancellationException

/** Withdrawal request Admin ko bhejta hai. */
suspend fun withdrawRequest(
    points: Long,
    requestId: String,
    onClosed: (List<Pair<String, String>>) -> Unit,
    windows: List<Pair<String, String>>,
    onNeedBank: () -> Unit,
    pending: MutableState<Pair<String, String>?>,
    amount: MutableState<String>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val p = mapOf("view" to "withdraw", "points" to points, "requestId" to requestId)
        FundsApi.funds(p)
        pending.value = null
        amount.value = ""
        msg.value = "Withdrawal request Admin को भेज दी गई।"
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) {
        val m = FundsApi.message(e)
        // FAILED_PRECONDITION par pending request clear karo.
        if (e is FirebaseFunctionsException &&
            e.code == FirebaseFunctionsException.Code.FAILED_PRECONDITION
        ) {
            // A FAILED_PRECONDITION clears pending whichever message branch follows.
            pending.value = null
        }
        when {
            m == "WITHDRAW_CLOSED" -> onClosed(windows)
            m.contains("Bank Details") -> {
                msg.value = m
                onNeedBank()
            }
            else -> msg.value = "Withdrawal request नहीं गई: $m"
        }
    }
    // A cancellation is rethrown before this, leaving busy unchanged.
    busy.value = false
}
