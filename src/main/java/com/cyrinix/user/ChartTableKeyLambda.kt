package com.cyrinix.user

// Maps an item index to the key of the item at that index.
class ChartTableKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {

    /**
     * Keys must be unique; the lazy list rejects duplicate keys.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
