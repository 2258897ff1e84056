package com.cyrinix.user

// Default content type of the lazy list items: always null.
object ChartTableNullLambda : Function1<Any?, Nothing?> {

    /**
     * Null for every item puts all items in one content type, so compositions are shared.
     */
    override fun invoke(t: Any?): Nothing? = null
}
