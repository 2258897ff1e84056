/*
 * Before opening the pay page, checks that payment settings are loaded and name a payment mode,
 * and shows an alert otherwise.
 */
package com.cyrinix.user

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun fundsPay(
    payAmount: MutableLongState,
    stack: SnapshotStateList<FundsPage>,
    alert: MutableState<Pair<String, String>>,
    info: MutableState<Map<*, *>?>,
    amount: Long
) {
        // Cached settings are used when present; otherwise they are fetched, and the result may
        // still be null.
        val cfg = info.value ?: loadFundsFlowInfo(info)
        val mode = cfg?.get("paymentMode")?.toString() ?: ""
        if (cfg == null) {
            alert.value = "" to "Payment सेटिंग लोड नहीं हुई। इंटरनेट जाँचें।"
        } else if (mode.isEmpty()) {
            alert.value = "" to "Admin ने अभी Payment QR या Payment Link सेट नहीं किया है।"
        } else {
            // Reached only with loaded settings and a non-empty paymentMode.
            payAmount.longValue = amount
            stack.add(FundsPage.PAY)
        }
    }
