/*
 * Sends the holder, account, IFSC and payment-app values as one saveBank request through FundsApi,
 * then writes a success or error message into msg and clears busy.
 */
package com.cyrinix.user

import androidx.compose.runtime.MutableState

suspend fun bankSave(
    holder: MutableState<String>,
    account: MutableState<String>,
    ifsc: MutableState<String>,
    upi: MutableState<String>,
    phonePe: MutableState<String>,
    gpay: MutableState<String>,
    msg: MutableState<String>,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>
) {
        try {
            FundsApi.funds(
                mapOf(
                    "view" to "saveBank",
                    "holder" to holder.value,
                    "account" to account.value,
                    "ifsc" to ifsc.value,
                    "upi" to upi.value,
                    "phonePe" to phonePe.value,
                    "googlePay"
                        to gpay.value
                )
            )
            msg.value = "Bank Details Saved"
            // Runs only when the request did not throw.
            onSaved()
        } catch (e: Exception) {
            msg.value = "Save नहीं हुआ: " + FundsApi.message(e)
        }
        // Reached after success or any caught Exception, so busy is cleared on both paths.
        busy.value = false
    }
