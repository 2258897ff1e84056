/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.cyrinix.user

class ItemKeyOf(
    private val keyFn: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyFn(items[index])
}
