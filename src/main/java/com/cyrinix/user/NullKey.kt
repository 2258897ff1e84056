/*
 * Key function that maps every item, null included, to null.
 */
package com.cyrinix.user

private object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
