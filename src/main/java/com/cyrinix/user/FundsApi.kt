/*
 * Calls Firebase callable functions in the asia-southeast1 region and reduces their results to
 * maps and their errors to user-facing text.
 */
package com.cyrinix.user

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

object FundsApi {
    private const val MSG_INTERNET = "Internet नहीं है। फिर से कोशिश करें।"

    private fun fn(name: String) =
        FirebaseFunctions.getInstance("asia-southeast1").getHttpsCallable(name)

    suspend fun call(name: String, data: Map<String, Any?>): Map<*, *> {
        val result = fn(name).call(data).await()
        // A result that is not a map becomes an empty map rather than an error.
        return result.data as? Map<*, *> ?: emptyMap<Any, Any>()
    }

    suspend fun funds(data: Map<String, Any?>): Map<*, *> = call("sg700UserFunds", data)

    fun message(e: Exception): String =
        when {
            // An UNAVAILABLE error with a null or blank message gets the fixed connectivity text;
            // any other error falls back to a fixed generic text only when its message is null.
            e is FirebaseFunctionsException &&
                e.code == FirebaseFunctionsException.Code.UNAVAILABLE ->
                e.message?.takeIf { it.isNotBlank() } ?: MSG_INTERNET
            else -> e.message ?: "कुछ गलत हुआ"
        }
}
