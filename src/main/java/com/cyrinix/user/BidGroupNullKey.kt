/*
 * Per-item function that returns null whatever item it receives.
 */
package com.cyrinix.user

object BidGroupNullKey : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
