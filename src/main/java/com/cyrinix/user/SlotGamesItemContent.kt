package com.cyrinix.user

// Maps a grid index to the content type of the item at that index.
internal class SlotGamesItemContent(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Items that return equal content types let the grid reuse compositions between them.
     */
    override operator fun invoke(i: Int) = contentType(items[i])
}
