package com.cyrinix.user

// Default key selector for the slot list: no key for any item.
internal object SlotListNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to its default, position-based key for every item.
     */
    override fun invoke(item: Any?) = null
}
