/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.cyrinix.user

class ItemContentTypeOf(
    private val ctFn: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = ctFn(items[index])
}
