package com.cyrinix.user

// निजी सिंगलटन — हर कॉल में नया lambda नहीं बनता
object NoItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item is given an explicit key.
     */
    override fun invoke(item: Any?): Any? = null
}
