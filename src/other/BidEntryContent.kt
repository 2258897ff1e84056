/*
 * Renders one bid, looked up by index in a list of string-keyed maps, as a bordered rounded card.
 * The status label and its colour come from the status field combined with the win amount. A
 * column then stacks three parts: a header row with the game and status, a number-and-points line,
 * and a side-and-date line. The same formatter instance formats the date for every index.
 */
package com.cyrinix.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

class BidEntryContent(
	private val items: List<Map<String, Any>>,
	private val fmt: SimpleDateFormat,
) {
	/**
	 * The index must lie within items, since items[index] throws for any other value.
	 */
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		index: Int,
	) {
		val bid = this@BidEntryContent.items[index]
		// The template turns a missing status into the text "null", which matches no case below
		// and so shows Result Pending.
		val status: String = "${bid["status"]}"
		// A missing or non-numeric winAmount counts as 0.0, so only a positive number forces a
		// win.
		val winAmt: Double = (bid["winAmount"] as? Number)?.toDouble() ?: 0.0
		// A positive amount wins even against a LOSE status, so LOSE with winAmount 50 shows a
		// win. The checks are case-sensitive, so "win" with no amount shows Result Pending.
		val statusText = if (status == "WIN" || winAmt > 0.0) "WIN +₹${showPoints(winAmt)}" else if (status == "LOSE" || status == "LOSS" || status == "LOST") "LOSS" else "Result Pending"
		// These are the same conditions as statusText, so the text and its colour stay paired;
		// change both together.
		val statusColor = if (status == "WIN" || winAmt > 0.0) Color(4279673674L) else if (status == "LOSE" || status == "LOSS" || status == "LOST") Color(4292617766L) else Color(4292441862L)
		val game: String = "${bid["game"]}"
		Column(
			
			modifier = Modifier
				.fillMaxWidth()
				.background(Color.White, RoundedCornerShape(14.dp))
				.border(1.dp, Color(4293060080L), RoundedCornerShape(14.dp))
				.padding(14.dp),
			
			
			
			verticalArrangement = Arrangement.Top,
			
		) {
			Row(
				
				
				verticalAlignment = Alignment.CenterVertically,
				
			) {
				// Weight 1 gives the game name the remaining width and pushes the status to the
				// row's end.
				Text(
					game, modifier = Modifier.weight(1f),
					color = ink,
					fontWeight = FontWeight.Bold,
				)
				Text(
					statusText,
					color = statusColor,
					fontSize = 13.sp,
					fontWeight = FontWeight.Black,
				)
			}
			run {
				val numTxt = "${bid["number"]}"
				val amt = showPoints((bid["points"] as? Number)?.toDouble())
				Text(
					"Number: $numTxt   ·   Point: $amt",
					color = topA,
					fontWeight = FontWeight.Bold,
					
					modifier = Modifier.padding(top = 4.dp),
				)
			}
			run {
				val side: String = "${bid["side"]}"
				// A missing or non-numeric createdAt becomes 0L, the Unix epoch, shown in fmt's
				// time zone.
				val dateStr = fmt.format(Date((bid["createdAt"] as? Number)?.toLong() ?: 0L))
				Text(
					"$side • $dateStr",
					color = Color.Gray,
					fontSize = 12.sp,
					
					modifier = Modifier.padding(top = 2.dp),
				)
			}
		}
	}
	

}
