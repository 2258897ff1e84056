package com.cyrinix.user

// Maps a list index to the content type of the item at that index.
internal class SlotListItemContent(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Items that return equal content types let the list reuse compositions between them.
     */
    override operator fun invoke(i: Int) = contentType(items[i])
}
