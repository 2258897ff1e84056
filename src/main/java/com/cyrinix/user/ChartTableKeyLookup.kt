/*
 * Turns an item key function into a lookup by list index.
 */
package com.cyrinix.user

class ChartTableKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Map<String, Any>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
