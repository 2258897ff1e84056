package com.cyrinix.user

private class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Content type of the item at p1; the result may be null.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
