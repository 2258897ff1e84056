/*
 * Resolves a list index to the key that its item produces.
 */
package com.cyrinix.user

class BidGroupKey(
	private val key: Function1<Any?, Any>,
	private val items: List<*>,
) : Function1<Int, Any> {
	override fun invoke(index: Int): Any {
		return key(items[index])
	}
}
