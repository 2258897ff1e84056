package com.cyrinix.user

private class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Maps a grid index to its item's key; p1 must index items.
     */
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
