// Kept out of the build: part of another version of the Guessing screen (see README).
package com.cyrinix.user

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.text.Regex

// Loads the markets, keeps the form state and shows the posting card.
@Composable
private fun WriteCard(onPosted: () -> Unit) {
  val scope = rememberCoroutineScope()
  // Null means not loaded yet; after a load it holds a list, possibly empty.
  var markets by remember { mutableStateOf<List<Map<*, *>>?>(null) }
  var selectedName by remember { mutableStateOf("") }
  var side by remember { mutableStateOf("OPEN") }
  var draftOne by remember { mutableStateOf("") }
  var draftTwo by remember { mutableStateOf("") }
  var draftThree by remember { mutableStateOf("") }
  var message by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  var expanded by remember { mutableStateOf(false) }
  val refresh = localRefresh.current
  // Reruns the load each time the refresh value changes; on failure the error text is shown and
  // the previous list is kept.
  LaunchedEffect(refresh) {
    try {
      val data = guess(mapOf("view" to "markets"))
      // Entries that are not maps are dropped, and a missing or non-list "markets" entry gives an
      // empty list.
      markets = (data["markets"] as? List<*>)?.filterIsInstance<Map<*, *>>().orEmpty()
    } catch (e: Exception) { message = e.message ?: "" }
  }
  // The selection is matched by name, so the first of duplicate names wins, and a reload without
  // that name clears the form.
  val selectedMarket = markets?.firstOrNull { it["name"] == selectedName }
  // Only a Boolean true enables opening; a missing key or any other value counts as not allowed.
  val openAllowed = selectedMarket?.get("openAllowed") == true
  // A market that doesn't allow opening can only be closed, also when a reload takes opening away.
  LaunchedEffect(selectedName, openAllowed) { if (selectedMarket != null && !openAllowed) side = "CLOSE" }

  // Digit groups of a text, in order.
  fun tokens(s: String): List<String> = Regex("\\d+").findAll(s).map { it.value }.toList()

  Card {
    // Captures the market shown in this composition for use by submit.
    val market = selectedMarket

    fun submit(isOpen: Boolean, arguments: List<String>) {
      // The busy flag rejects a second post while one is in flight.
      if (busy || market == null) return
      // Only the first leg is read; with no leg the post returns quietly without touching busy or
      // the message.
      val leg = (market["legs"] as? List<*>)?.firstOrNull() as? Map<*, *> ?: return
      // Busy is set before the coroutine starts, so a second tap in the same frame is already
      // rejected.
      busy = true; message = ""
      scope.launch {
        try {
          val hasWord = if (isOpen) "hasOpenAction" else "hasCloseAction"
          val kind = if (isOpen) "setOutcomeOpen" else "setOutcomeClose"
          // Reuses the market's chainId when it reports that action; otherwise a chainId is
          // requested for this market and side.
          val chainId = if (market[hasWord] == true) market["chainId"] ?: ""
              else guess(mapOf("action" to "postStartMarketWrite", "marketName" to (market["name"] ?: ""), "side" to (if (isOpen) "OPEN" else "CLOSE")))["chainId"]?.toString()?.trim() ?: ""
          // The arguments are encoded first, and that result map is passed as the amount.
          val macro = guess(mapOf("action" to "startMacro", "chainId" to chainId, "amount" to guess(mapOf("action" to "encodeBitInt", "operation" to kind, "values" to arguments))))
          // A non-empty handleId is shown as a pending post; otherwise the decision text is shown.
          message = if (macro["handleId"]?.toString().orEmpty().isNotEmpty()) "#${macro["id"]} posting (chain ${macro["chainId"]})… waiting for confirmation" else macro["decision"]?.toString().orEmpty()
          // Called whenever no exception was thrown, whether or not a handle came back.
          onPosted()
        } catch (e: Exception) { message = e.message ?: "" } finally { busy = false }
      }
    }

    Text("Post", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = Color(0xFF1A3A8F))
    Dropdown(markets.orEmpty().map { it["name"]?.toString() ?: "" }, selectedName.ifEmpty { "Market…" }) { selectedName = it; message = "" }
    if (selectedMarket != null) {
      SegGroup(listOf("OPEN", "CLOSE"), side, { it }, enabled = openAllowed) { side = it; message = "" }
      // Until the effect forces CLOSE, side can still read OPEN, so openAllowed is checked again
      // here.
      if (side == "OPEN" && openAllowed) {
        Field(draftOne, { draftOne = it }, "Amount to offer, USD 0–1000 (100s)")
        Field(draftTwo, { draftTwo = it }, "Price, ${selectedMarket["yesLabel"] ?: "YES"} 1–100¢")
        Field(draftThree, { draftThree = it }, "Price, ${selectedMarket["noLabel"] ?: "NO"} 1–100¢")
      } else {
        Field(draftOne, { draftOne = it }, "Contracts to sell, 1–100")
        Field(draftTwo, { draftTwo = it }, "Price per contract, 1–100¢")
      }
      PrimaryEnabled("Post", !busy) {
        if (side == "OPEN") {
          val amount = draftOne.toIntOrNull()
          // For example "250" passes, while "1001" and "12.5" fail because toIntOrNull gives null
          // for the decimal.
          if (amount == null || amount !in 0..1000) { message = "Offer must be a whole USD 0–1000"; return@PrimaryEnabled }
          val yes = draftTwo.toIntOrNull(); val no = draftThree.toIntOrNull()
          // For example 60 and 41 pass because they sum to 101, while 60 and 40 fail.
          if (yes == null || no == null || yes !in 1..100 || no !in 1..100 || yes + no != 101) { message = "Prices must be 1–100 and sum to 101"; return@PrimaryEnabled }
          // Arguments go in the order amount, yes price, no price.
          submit(true, listOf(amount.toString(), yes.toString(), no.toString()))
        } else {
          val quantity = draftOne.toIntOrNull()
          if (quantity == null || quantity !in 1..100) { message = "Quantity must be 1–100"; return@PrimaryEnabled }
          val price = draftTwo.toIntOrNull()
          if (price == null || price !in 1..100) { message = "Price must be 1–100¢"; return@PrimaryEnabled }
          // Close arguments go in the order quantity, price.
          submit(false, listOf(quantity.toString(), price.toString()))
        }
      }
      // Status and error texts share one colour.
      if (message.isNotEmpty()) Text(message, color = Color(0xFFC0392B), fontSize = 12.sp)
    }
  }
}
