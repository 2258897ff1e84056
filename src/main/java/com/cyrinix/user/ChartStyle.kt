/*
 * Reads chart sizes and colours from an optional map, using a fixed default for any key that is
 * missing or has the wrong type. Numeric keys become dp or sp values, and colour keys go through
 * color.
 */
package com.cyrinix.user

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrinix.user.ink as playInk

class ChartStyle(private val s: Map<*, *>?) {
    /**
     * Only a stored Boolean false turns this off, so a null map, a missing key or the string
     * "false" all give true.
     */
    val fill: Boolean = s?.get("fill") != false
    val dateW = num("dateW", 92f).dp
    val dateFont = num("dateFont", 10f).sp
    val headFont = num("headFont", 11f).sp
    val cellMin = num("cellMin", 46f).dp
    val cellH = num("cellH", 40f).dp
    val jodiFont = num("jodiFont", 15f).sp
    val panaFont = num("panaFont", 11f).sp
    val slotFont = num("slotFont", 12f).sp
    val headBg = col("headBg", topA)
    val headText = col("headText", topGold)
    val dateText = col("dateText", Color(0xFF4B5563))
    val red = col("red", Color(0xFFB91C1C))
    val ink = col("ink", playInk)
    val empty = col("empty", Color(0xFFD1D5DB))
    val line = col("line", Color(0xFFE5E7EB))
    val rowBg = col("rowBg", Color.White)
    /**
     * An Int 12 or a Double 12.5 both become Floats, but the string "12" falls back to def.
     */
    private fun num(k: String, def: Float): Float =
        (s?.get(k) as? Number)?.toFloat() ?: def
    private fun col(k: String, def: Color): Color =
        color(s?.get(k), def)
    // Accepts "#RRGGBB"/"#AARRGGBB" strings; anything else yields the default.
    fun color(v: Any?, def: Color): Color = try {
        val str = v?.toString() ?: ""
        // parseColor throws on bad hex such as "#12", and the catch then returns def.
        if (str.startsWith("#")) Color(android.graphics.Color.parseColor(str)) else def
    } catch (e: Exception) { def }
}
