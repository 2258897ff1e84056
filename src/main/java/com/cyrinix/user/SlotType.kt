/*
 * Defines the two slot game types, each with a lookup key, display title, name prefix, icon-label
 * game pairs, bet range labels and default slot times.
 */
package com.cyrinix.user

internal enum class SlotType(
    val key: String,
    val title: String,
    val prefix: String,
    val games: List<Pair<String, String>>,
    val rates: List<Pair<String, String>>,
    val defaults: List<String>,
) {
    /**
     * STARLINE has 15 on-the-hour slots from 09:00 AM to 11:00 PM, and its two Motor entries share
     * one icon.
     */
    STARLINE(
        "starline", "SG Starline", "SG STARLINE ",
        listOf("1" to "Single Digit", "□" to "SP Pana", "▣" to "DP Pana", "◎" to "SP Motor", "◎" to "DP Motor"),
        listOf("Single Digit" to "10 - 100", "Double Pana" to "10 - 3000", "Single Pana" to "10 - 1500"),
        listOf(
            "09:00 AM", "10:00 AM", "11:00 AM", "12:00 PM", "01:00 PM",
            "02:00 PM", "03:00 PM", "04:00 PM", "05:00 PM", "06:00 PM",
            "07:00 PM", "08:00 PM", "09:00 PM", "10:00 PM", "11:00 PM",
        ),
    ),
    /**
     * JACKPOT has 16 half-hour slots, and the last one, 12:30 AM, falls after midnight.
     */
    JACKPOT(
        "jackpot", "SG JACKPOT", "SG JACKPOT ",
        listOf("••" to "Jodi", "••" to "Jodi Family"),
        listOf("Jodi" to "10 - 1000"),
        listOf(
            "09:30 AM", "10:30 AM", "11:30 AM", "12:30 PM", "01:30 PM",
            "02:30 PM", "03:30 PM", "04:30 PM", "05:30 PM", "06:30 PM",
            "07:30 PM", "08:30 PM", "09:30 PM", "10:30 PM", "11:30 PM", "12:30 AM",
        ),
    );

    /** Short tag of the type, shown after each slot time. */
    val abbr: String get() = if (this == STARLINE) "SL" else "JP"
}
