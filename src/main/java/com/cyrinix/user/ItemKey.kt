package com.cyrinix.user

private class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Maps a grid index to its item's key; index must lie within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
