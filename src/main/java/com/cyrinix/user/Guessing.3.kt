package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Enabling of OPEN/CLOSE and the availability hint depend on market, not on selectedMarket, so a
 * chosen name alone does not enable them.
 */
@Composable
private fun ColumnScope.writeCardContent(
    market: Map<String,Any?>?, openOpen: Boolean, coroutineScope: CoroutineScope, showWriteCard: () -> Unit,
    marketDropdownExpanded: MutableState<Boolean>, selectedMarket: MutableState<String>, markets: MutableState<List<Map<String,Any?>>?>,
    mode: MutableState<String>, digit: MutableState<String>, panel: MutableState<String>, jodi: MutableState<String>, submitting: MutableState<Boolean>, message: MutableState<String>
) {
                    // Market picker — खुला मार्केट है / तो डायरेक्ट dropdown से चुनो
                    androidx.compose.foundation.layout.Box {
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .background(Color(0xFFF3F7FD), RoundedCornerShape(12.dp))
                                .border(1.dp, Color(0xFFBFDBFE), RoundedCornerShape(12.dp))
                                .clickable(enabled = true) {
                                    marketDropdownExpanded.value = true
                                }
                                .padding(horizontal = 12.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                selectedMarket.value.ifEmpty {
                                    // A null list shows the "choose market" prompt, and only a
                                    // loaded but empty list shows the "no market open" text. The
                                    // user's choice, once made, replaces both.
                                    if (markets.value != null && markets.value!!.isEmpty()) "अभी कोई मार्केट खुला नहीं" else "मार्केट चुनें  ▾"
                                },
                                color = if (selectedMarket.value.isEmpty()) Color.Gray else Ink,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        DropdownMenu(
                            expanded = marketDropdownExpanded.value,
                            onDismissRequest = { marketDropdownExpanded.value = false }
                        ) {
                            (markets.value ?: emptyList()).forEach { m ->
                                DropdownMenuItem(
                                    text = { Text(m["name"].toString()) },
                                    onClick = {
                                        selectedMarket.value = m["name"].toString()
                                        marketDropdownExpanded.value = false
                                    }
                                )
                            }
                        }
                    }

                    // OPEN / CLOSE चुनें — मार्केट चुने बिना कोई enable नहीं, Open केवल openOpen होने पर
                    Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // CLOSE is enabled whenever a market is present, while OPEN also needs
                        // openOpen. With a market and openOpen false, only CLOSE can be tapped,
                        // but mode keeps whatever value it already had.
                        listOf("OPEN", "CLOSE").forEach { md ->
                            val enabled = market != null && (md == "CLOSE" || openOpen)
                            androidx.compose.foundation.layout.Box(
                                modifier = Modifier.weight(1f).height(40.dp)
                                    .background(if (mode.value == md) TopA else Color.White, RoundedCornerShape(10.dp))
                                    .border(1.dp, if (enabled) TopA else Color(0xFFD1D5DB), RoundedCornerShape(10.dp))
                                    .clickable(enabled = enabled) { mode.value = md }, contentAlignment = Alignment.Center
                            ) { Text(if (md == "OPEN") "Open" else "Close", color = if (mode.value == md) Color.White else if (enabled) TopA else Color(0xFFD1D5DB), fontWeight = FontWeight.Bold) }
                        }
                    }

                    // Open/close उपलब्धता संकेत
                    if (market != null) {
                        // The hint is shown only when market is non-null.
                        Text(
                            if (!openOpen) "Open बंद — केवल Close Guessing" else "Open / Close Guessing उपलब्ध",
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xFF9B2525), fontSize = 12.sp
                        )
                    }

                    // ── इकट्ठा DIGIT / PANEL / JODI पट्टियाँ (Jodi केवल OPEN में) ──
                    GuessField("Digit (अधिकतम 3)", "2 4 6", digit.value) { digit.value = it }
                    GuessField("Panel / Pana (अधिकतम 9)", "123 124 125", panel.value) { panel.value = it }
                    // The Jodi field is drawn only in OPEN mode. Its state is not cleared on
                    // switching to CLOSE and is still passed to submitGuess.
                    if (mode.value == "OPEN") GuessField("Jodi (अधिकतम 6)", "12 24 36", jodi.value) { jodi.value = it }

                    // ── POST GUESSING बटन (भेजते समय बंद) ──
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.padding(top = 10.dp).fillMaxWidth().height(48.dp)
                            .background(GreenBtn, RoundedCornerShape(12.dp))
                            .clickable(enabled = !submitting.value) {
                                // Taps are ignored while submitting is true, which blocks a second
                                // post while one is in flight.
                                submitGuess(coroutineScope, selectedMarket, message, submitting, showWriteCard, mode, digit, panel, jodi)
                            }, contentAlignment = Alignment.Center
                    ) { Text("POST GUESSING", color = Color.White, fontWeight = FontWeight.Black) }

                    // An empty message draws nothing, so clearing it hides the red text.
                    if (message.value.isNotEmpty()) Text(message.value, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFDC2626), fontSize = 13.sp)

}
