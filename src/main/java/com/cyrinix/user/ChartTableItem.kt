/*
 * Renders one row of a chart table inside a lazy list: a fixed-width date cell followed by one
 * bold cell per entry in the row's "vals" list. Each row is a loosely typed map whose optional
 * "colors" and "reds" lists are matched to "vals" by position to pick each cell's text colour. All
 * sizes, fonts and colours come from the shared ChartStyle, except value cell width, which the
 * caller passes in.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ChartTableItem(
    private val items: List<Map<String, Any?>>,
    private val st: ChartStyle,
    private val cellW: Dp,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The lazy list supplies i, and it must lie within items, otherwise indexing throws.
        val row = items[i]
        Row(
            modifier = Modifier.background(st.rowBg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                row["date"].toString(),
                modifier = Modifier
                    .width(st.dateW)
                    .heightIn(min = st.cellH)
                    .border(0.5.dp, st.line)
                    .wrapContentHeight(),
                fontSize = st.dateFont,
                color = st.dateText,
                textAlign = TextAlign.Center,
            )

            // Both lists are optional, and getOrNull below lets them be missing or shorter than
            // vals without failing.
            val colors = row["colors"] as? List<*>
            val reds = row["reds"] as? List<*>
            // A missing or non-list "vals" leaves the row with only its date cell.
            val vals = row["vals"] as? List<*> ?: emptyList<Any>()

            vals.forEachIndexed { idx, v ->
                val s = v.toString()
                val c =
                    if (s.contains('*')) {
                        st.empty
                    } else {
                        val hex = colors?.getOrNull(idx)
                        // Only a Boolean true counts, so reds = [false, true] gives st.red as the
                        // fallback for index 1 and st.ink for index 0.
                        val red = reds?.getOrNull(idx) == true
                        st.color(hex, def = if (red) st.red else st.ink)
                    }

                Text(
                    s,
                    modifier = Modifier
                        .width(cellW)
                        .heightIn(min = st.cellH)
                        .border(0.5.dp, st.line)
                        .wrapContentHeight(),
                    fontSize = st.slotFont,
                    fontWeight = FontWeight.Bold,
                    color = c,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
