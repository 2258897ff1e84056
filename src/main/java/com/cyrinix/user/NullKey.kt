package com.cyrinix.user

/**
 * Returns null for every argument, whatever it is given.
 */
private object NullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
