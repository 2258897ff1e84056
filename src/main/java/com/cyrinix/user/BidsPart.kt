/*
 * Lists six history screens, three for bids and three for results, each with a title, subtitle and
 * icon glyph.
 */
package com.cyrinix.user

enum class BidsPart(val title: String, val sub: String, val icon: String) {
    GAME_BIDS("Game Bid History", "View your Game bid history", "\u25A3"),
    STAR_BIDS("SG Starline Bid History", "You can view your Starline history", "\u25A3"),
    JACK_BIDS("SG Jackpot Bid History", "You can view your Jackpot history", "\u25A3"),
    GAME_RES("Game Result History", "View your complete market result history", "\u21B6"),
    STAR_RES("SG Starline Result History", "View your complete Starline result history", "\u21B6"),
    JACK_RES("SG Jackpot Result History", "View your complete Jackpot result history", "\u21B6")
}
