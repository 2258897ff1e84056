package com.cyrinix.user

private class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Content type of the item at index; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
