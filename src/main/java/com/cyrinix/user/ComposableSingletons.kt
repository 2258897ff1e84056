/*
 * Holds three fixed lazy-list item lambdas (a centered title, a gray loading line and a centered
 * rates note), each created once as an object property so every caller shares one instance.
 */
package com.cyrinix.user

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
  /**
   * Spans the full width so that TextAlign.Center centers the title across the list; its color
   * comes from topA.
   */
  internal val headerItem: @Composable LazyItemScope.() -> Unit =
      {
          Text(text = "✨💫 STAR GAME ONLINE WORLD 💫✨", color = topA, fontSize = 17.sp, fontWeight =
              FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
      }

  internal val loadingItem: @Composable LazyItemScope.() -> Unit =
      {
          Text(text = "लोड हो रहा है...", color = Color.Gray)
      }

  /**
   * States that every listed rate assumes a 10-point bet.
   */
  internal val ratesNoteItem: @Composable LazyItemScope.() -> Unit =
      {
          Text(text = "सभी rates 10 points की bet पर हैं।", color = Color(0xFF6B7280),
                  textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
      }
}
