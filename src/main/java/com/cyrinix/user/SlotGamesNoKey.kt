package com.cyrinix.user

// Default key selector for the slot games grid: no key for any item.
internal object SlotGamesNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy grid fall back to its default, position-based key for every item.
     */
    override fun invoke(item: Any?) = null
}
