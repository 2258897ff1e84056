package com.cyrinix.user

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Wraps the score input with a "Points" placeholder that is shown while no value
 * is stored for [n] in [sel].
 */
@Composable
fun PointsCell(n: String, sel: MutableMap<String, String>, inner: @Composable () -> Unit) =
    Box(contentAlignment = Alignment.TopStart) {
        // Drawn before inner, so the input sits above the placeholder. A missing key and an empty
        // string both show it.
        if (sel[n].isNullOrEmpty()) Text("Points", color = Color.Gray, fontSize = 17.sp)
        inner()
    }
