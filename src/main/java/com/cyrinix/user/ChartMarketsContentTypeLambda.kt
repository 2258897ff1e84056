package com.cyrinix.user

// Maps an item index to the content type of the item at that index.
class ChartMarketsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    /**
     * Throws if i is outside items' bounds; items are read on every call.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
