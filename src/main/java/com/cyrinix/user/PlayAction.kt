package com.cyrinix.user

// Play handler for a slot list entry; reports the entry's title.
internal class PlayAction(
    private val onPlay: (String) -> Unit,
    private val title: String
) : () -> Unit {
    override fun invoke() {
        // Always reports the title captured at construction, so each instance stands for one fixed
        // entry.
        onPlay(title)
    }
}
