/*
 * Sets up the activity: transparent dark system bars drawn edge to edge, then Push.channel, then
 * the Compose content from app().
 */
package com.cyrinix.user

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // काली status/nav bar
        enableEdgeToEdge(
            SystemBarStyle.dark(Color.TRANSPARENT),
            SystemBarStyle.dark(Color.TRANSPARENT)
        )
        // Edge-to-edge is configured before super.onCreate runs.
        super.onCreate(savedInstanceState)
        // This runs before setContent, so it finishes before any UI composes.
        Push.channel(this)
        setContent { app() }
    }
}
