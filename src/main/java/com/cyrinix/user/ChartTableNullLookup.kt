/*
 * An item function that ignores its argument and always returns null.
 */
package com.cyrinix.user

object ChartTableNullLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
