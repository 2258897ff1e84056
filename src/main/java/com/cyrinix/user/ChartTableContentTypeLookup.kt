/*
 * Turns an item content-type function into a lookup by list index.
 */
package com.cyrinix.user

class ChartTableContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Map<String, Any>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
