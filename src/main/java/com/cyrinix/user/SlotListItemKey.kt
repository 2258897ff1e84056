package com.cyrinix.user

// Maps a list index to the key of the item at that index.
internal class SlotListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override operator fun invoke(i: Int) = key(items[i])
}
