/*
 * Content type function that returns null for every item.
 */
package com.cyrinix.user

internal object HistoryItemsDefaultContentType : (Any?) -> Nothing? {
  public override fun invoke(item: Any?): Nothing? {
    return null
  }
}
