package com.cyrinix.user

class PointsFilter(private val sel: MutableMap<String, String>, private val n:String) :
    (String) -> Unit {
    override fun invoke(v: String) {
        // Keeps at most 7 digits; an empty or zero value clears the entry.
        val s = v.filter { it.isDigit() }.take(7)
        // Seven digits always fit in a Long, so toLong cannot throw; "000" also clears.
        if (s.isNotEmpty() && s.toLong() != 0L) sel[n] = s else sel.remove(n)
    }
}
