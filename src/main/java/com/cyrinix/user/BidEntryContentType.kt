/*
 * Adapts a per-item content-type function into a lookup by index into items.
 */
package com.cyrinix.user

class BidEntryContentType(
	private val contentType: Function1<Any?, Any>,
	private val items: List<*>,
) : Function1<Int, Any> {
	override fun invoke(index: Int): Any {
		return contentType(items[index])
	}
}
