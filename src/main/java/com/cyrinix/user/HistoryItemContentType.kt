/*
 * Maps a list index to its item's content type through the given function.
 */
package com.cyrinix.user

internal class HistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
