package com.cyrinix.user

// Click handler for a slot game tile; reports the game's name.
internal class GameClickAction(
    private val onGame: (String) -> Unit,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        // Always reports the name captured at construction, so each instance stands for one fixed
        // tile.
        onGame(name)
    }
}
