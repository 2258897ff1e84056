package com.cyrinix.user

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

// Bets are placed through the sg700PlaceBets Cloud Function, which returns the wallet.
object BetApi {
    /**
     * points is whole-numbered; side and number are sent as given.
     */
    class Bet(val number: String, val points: Long, val side: String)

    /** The server's verdict:
     *  [Done] — bet taken, with the returned wallet;
     *  [Refused] — a definite no from the server;
     *  [NoAnswer] — a transport failure, so it is not known whether the bet was taken. */
    sealed class Outcome {
        class Done(val wallet: Double) : Outcome()
        class Refused(val message: String) : Outcome()
        class NoAnswer(val message: String) : Outcome()
    }

    /** Random 20-character request id sent with [place]. */
    fun newRequestId(): String =
        (1..20).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")

    suspend fun place(requestId: String, market: String, game: String, bets: List<Bet>): Outcome {
        try {
            // Callable payloads take only maps, lists and primitives, so each Bet becomes a plain
            // map.
            val b = bets.map { hashMapOf("number" to it.number, "points" to it.points, "side" to it.side) }
            val payload = hashMapOf("requestId" to requestId, "market" to market, "game" to game, "bets" to b)
            // The region must match where sg700PlaceBets is deployed, or the call fails.
            val res = FirebaseFunctions.getInstance("asia-southeast1")
                .getHttpsCallable("sg700PlaceBets").call(payload).await()
            // A missing or non-numeric wallet still counts as Done, with 0.0.
            val wallet = (res.data as? Map<*, *>)?.get("wallet") as? Number
            return Outcome.Done(wallet?.toDouble() ?: 0.0)
        } catch (e: FirebaseFunctionsException) {
            // These codes leave the outcome unknown rather than refused.
            return when (e.code) {
                FirebaseFunctionsException.Code.UNAVAILABLE,
                FirebaseFunctionsException.Code.DEADLINE_EXCEEDED,
                FirebaseFunctionsException.Code.INTERNAL,
                FirebaseFunctionsException.Code.UNKNOWN ->
                    Outcome.NoAnswer(e.message ?: "Internet नहीं है")
                else -> Outcome.Refused(e.message ?: "Bet नहीं लगी")
            }
        } catch (e: Exception) {
            // Any other failure: the outcome is unknown.
            return Outcome.NoAnswer(e.message ?: "Internet नहीं है")
        }
    }
}
