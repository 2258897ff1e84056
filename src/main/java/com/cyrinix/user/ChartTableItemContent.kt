/*
 * Draws one chart table row from a row map: a date label cell, then one fixed-width cell per entry
 * in the row's "show" list, or else its "cells" list. Each entry map is drawn as blank, a dash, a
 * lone "j" value, or an "op"/"j"/"cp" stack, chosen by its flags and the jodi switch. Sizes and
 * colours come from ChartStyle.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Matches the itemContent shape of a lazy list and draws the row at each index.
 */
class ChartTableItemContent(
    private val items: List<Map<String, Any>>,
    private val st: ChartStyle,
    private val cellW: Dp,
    private val jodi: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val r = items[index]
        Row(Modifier.background(st.rowBg).border(0.5.dp, st.line), Arrangement.Start, Alignment.CenterVertically) {
            // Each " TO " becomes its own line, so a range label stacks into three lines; a
            // missing label prints "null".
            Text(
                r["label"].toString().replace(" TO ", "\nTO\n"),
                Modifier.width(st.dateW).padding(4.dp),
                color = st.dateText,
                fontSize = st.dateFont,
                textAlign = TextAlign.Center
            )
            // If show is not a list, cells is used instead; if neither is a list, only the label
            // is drawn.
            val cells =
                (r["show"] as? List<*>)
                    ?: (r["cells"] as? List<*>)
                    ?: emptyList<Any?>()

            for (cell in cells) {
                // Entries that are not maps are skipped
                @Suppress("UNCHECKED_CAST") val c = cell as? Map<String, Any?> ?: continue
                val j = c["j"]?.toString() ?: ""
                // An empty j always gets st.empty; otherwise st.color receives the entry's color
                // plus red or ink, picked by whether red is exactly true.
                val jColor =
                    if (j.isEmpty()) st.empty else st.color(c["color"], if (c["red"] == true) st.red else st.ink)
                Box(
                    Modifier.width(cellW).heightIn(min = st.cellH).border(0.5.dp, st.line),
                    contentAlignment = Alignment.Center
                ) {
                    // The checks run in order: off beats future, and both beat jodi mode, so
                    // flagged cells hide all values.
                    when {
                        c["off"] == true -> Text("")
                        c["future"] == true -> Text("—", color = st.empty)
                        jodi -> Text(
                            j.ifEmpty { "**" },
                            color = jColor,
                            fontSize = st.jodiFont,
                            fontWeight = FontWeight.Black
                        )

                        else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // A missing or empty op shows "***", and cp below follows the same
                            // rule.
                            Text(
                                c["op"]?.toString()?.ifEmpty { "***" } ?: "***",
                                color = st.ink,
                                fontSize = st.panaFont
                            )
                            Text(
                                j.ifEmpty { "**" },
                                color = jColor,
                                fontSize = st.jodiFont,
                                fontWeight = FontWeight.Black
                            )
                            Text(
                                c["cp"]?.toString()?.ifEmpty { "***" } ?: "***",
                                color = st.ink,
                                fontSize = st.panaFont
                            )
                        }
                    }
                }
            }
        }
    }
}
