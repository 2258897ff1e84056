/*
 * No-argument callback that passes its stored name to onPick when invoked.
 */
package com.cyrinix.user

internal class BidGroupPick(
	private val onPick: Function1<String, Unit>,
	private val name: String,
) : Function0<Unit> {
	override operator fun invoke() {
		onPick(name)
	}
	
}
