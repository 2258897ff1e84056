/*
 * Loads the funds flow settings into info through loadFundsFlowInfo.
 */
package com.cyrinix.user

import androidx.compose.runtime.MutableState

suspend fun fundsLoad(info: MutableState<Map<*, *>?>) {
    loadFundsFlowInfo(info)
}
