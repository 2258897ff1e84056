/*
 * Maps a list index to the key of the item there.
 */
package com.cyrinix.user

internal class HistoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
