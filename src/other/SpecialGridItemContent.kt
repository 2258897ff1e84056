/*
 * Renders one lazy-grid cell per index as a pill-shaped row. The row holds a round badge with the
 * item string and a one-line numeric field whose value is stored in the shared map sel under that
 * string. Each edit is cut down to at most two digits and written back to sel. The field then
 * shows what sel holds. The field's decoration adds a placeholder, a slash and a fixed label badge
 * around the editable text.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entries in sel are keyed by the item string, so duplicate items share one entry.
 */
internal class SpecialGridItemContent(
    private val items: List<String>,
    private val sel: MutableMap<String, String>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    /**
     * Compose calls this with the grid's item scope and the cell index; the scope parameter is
     * never read in the body.
     */
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must fall within items, or the lookup throws IndexOutOfBoundsException.
        val rn = items[index]
        // The corner radius of 28dp exceeds half the 54dp height (27dp), so both ends render as
        // full semicircles.
        Row(
            modifier = Modifier
                .height(54.dp)
                .background(Color.White, RoundedCornerShape(28.dp))
                .border(1.5.dp, Chip, RoundedCornerShape(28.dp))
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 44dp circle inside the 54dp row leaves 5dp above and below it.
            Box(
                modifier = Modifier.size(44.dp).background(Chip, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(rn, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
            // The field value is read back from sel, so whatever onValueChange stored is what
            // shows, not the raw keystrokes.
            val txt = sel[rn].orEmpty()
            // Example: typing or pasting "a1 2 3" keeps the digits "123" and take(2) stores "12".
            // Clearing the field stores an empty string, so the key stays in sel. The
            // NumberPassword keyboard type is only a hint to the soft keyboard, and the filter is
            // what enforces digits-only.
            BasicTextField(
                value = txt,
                onValueChange = { v ->
                    sel[rn] = v.filter { it.isDigit() }.take(2)
                },
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                textStyle = TextStyle(fontSize = 17.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weight 1 lets the text area take all the width left after the slash and
                        // the badge.
                        Box(modifier = Modifier.weight(1f)) {
                            // The placeholder shows while the entry is missing or empty, under the
                            // field itself, which is always drawn so it can take input.
                            if (sel[rn].isNullOrEmpty()) Text("番号2", color = Color.Gray, fontSize = 17.sp)
                            // The field is drawn after the placeholder, so it stacks on top of it.
                            inner()
                        }
                        // The slash and the badge after it sit in the decoration only, so they are
                        // never part of the value written to sel.
                        Text("/", color = Color.Gray, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 6.dp))
                        Box(
                            modifier = Modifier.background(Color.LightGray, RoundedCornerShape(50))
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("RS", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                },
            )
        }
    }
}
