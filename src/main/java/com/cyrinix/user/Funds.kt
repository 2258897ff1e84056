/*
 * Runs the funds area as a stack of pages inside one composable. FundsScreen holds the stack, the
 * loaded settings map, an alert pair, the closed withdrawal windows and the amount to pay, and it
 * hands these to each page. Back and the top bar's arrow pop one page, and from the menu they
 * leave the area. Adding points checks the amount and passes it with the shared states to
 * fundsPay. The pay page then either waits on an IMB order's database node or takes a UTR.
 * Withdrawals keep one request id across retries, and the history pages reload on each refresh.
 */
package com.cyrinix.user

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Loads the funds settings (payment mode, details, withdrawal windows) into [info]; null when the call fails. */
suspend fun loadFundsFlowInfo(info: MutableState<Map<*, *>?>): Map<*, *>? =
    try { FundsApi.funds(mapOf("view" to "info")).also { info.value = it } } catch (e: Exception) { null }

/** Shows the credited points once (the server's, else the amount), then closes the pay page. */
fun payScreenSuccess(amount: Long, scope: CoroutineScope, done: MutableState<Boolean>, status: MutableState<String>, onDone: () -> Unit, points: Any?) {
    // The done flag makes this run once, so a second success report for the same payment neither
    // rewrites the status nor closes twice.
    if (done.value) return
    done.value = true
    // Shows the server's points when they are a number, else the amount; points 450 with amount
    // 500 shows ₹450.
    status.value = "₹${(points as? Number)?.toLong() ?: amount} आपके Wallet में जुड़ गए।"
    // Closes after 1.5 s in the caller's scope; if that scope is cancelled first, onDone never
    // runs.
    scope.launch { delay(1500); onDone() }
}

/**
 * getValue throws for a page with no title, so each FundsPage that can be shown needs an entry
 * here.
 */
private val FUNDS_TITLES = mapOf(
    FundsPage.MENU to "Funds", FundsPage.ADD to "Add Points", FundsPage.PAY to "Payment", FundsPage.WITHDRAW to "Withdraw",
    FundsPage.BANK to "Bank Details", FundsPage.DEPOSITS to "Deposit History", FundsPage.WITHDRAWALS to "Withdrawal History",
)

/** A stack of funds pages: back pops one, and leaves from the menu. */
@Composable
fun FundsScreen(uid: String, wallet: Double?, onExit: () -> Unit) {
    // The top of the stack is the page shown; MENU stays at the bottom.
    val stack = remember { mutableStateListOf(FundsPage.MENU) }
    val info = remember { mutableStateOf<Map<*, *>?>(null) }
    // Holds a title and a message; an empty message means no dialog.
    val alert = remember { mutableStateOf("" to "") }
    // Null hides the closed-windows dialog; a list shows one line per window.
    val closed = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    // Holds the amount chosen on Add, which Pay reads.
    val payAmount = remember { mutableLongStateOf(0L) }
    // Pops one page, or leaves funds when only the menu is left.
    val pop: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) else onExit() }
    // Runs once on entry, not on later recompositions.
    LaunchedEffect(Unit) { fundsLoad(info) }
    BackHandler(onBack = pop)
    val page = stack.last()
    Column(Modifier.fillMaxSize().background(pageBg)) {
        PlayTop(FUNDS_TITLES.getValue(page), wallet)
        when (page) {
            FundsPage.MENU -> Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Lists each page except MENU and PAY, in enum order; PAY is not offered here.
                FundsPage.entries.filter { it != FundsPage.MENU && it != FundsPage.PAY }.forEach { p ->
                    Box(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).clickable { stack.add(p) }.padding(18.dp)) {
                        Text(FUNDS_TITLES.getValue(p), color = ink, fontWeight = FontWeight.Bold)
                    }
                }
            }
            FundsPage.ADD -> AddPage(stack, alert, info, payAmount)
            // Pay reads info as it is at this recomposition and gets the amount set on Add.
            FundsPage.PAY -> PayPage(uid, info.value, payAmount.longValue, pop)
            // When bank details are needed, the message goes into the alert and BANK is pushed, so
            // the dialog shows over the bank form.
            FundsPage.WITHDRAW -> WithdrawPage(info.value, { closed.value = it }, { alert.value = "" to it; stack.add(FundsPage.BANK) })
            FundsPage.BANK -> BankPage(info)
            // One history page serves both lists, switched by the flag.
            FundsPage.DEPOSITS, FundsPage.WITHDRAWALS -> HistoryPage(page == FundsPage.DEPOSITS)
        }
    }
    // An empty title gives a dialog with no title slot.
    if (alert.value.second.isNotEmpty()) AlertDialog(
        onDismissRequest = { alert.value = "" to "" },
        title = if (alert.value.first.isEmpty()) null else { { Text(alert.value.first) } },
        text = { Text(alert.value.second) },
        confirmButton = { TextButton(onClick = { alert.value = "" to "" }, content = `ComposableSingletons$FundsKt`.okLabel) },
    )
    closed.value?.let { windows ->
        AlertDialog(
            onDismissRequest = { closed.value = null },
            title = `ComposableSingletons$FundsKt`.withdrawalClosedTitle,
            text = { Column { windows.forEach { (from, to) -> Text("$from - $to", color = ink) } } },
            confirmButton = { TextButton(onClick = { closed.value = null }, content = `ComposableSingletons$FundsKt`.okGotItLabel) },
        )
    }
}

/**
 * In digits mode the input keeps digits only and at most seven, so amounts top out at 9999999;
 * text mode takes anything.
 */
@Composable
private fun Field(state: MutableState<String>, label: String, digits: Boolean = false) =
    OutlinedTextField(state.value, { state.value = if (digits) it.filter(Char::isDigit).take(7) else it }, Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (digits) KeyboardType.Number else KeyboardType.Text))

@Composable
private fun FundsButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth().padding(top = 12.dp), enabled = enabled,
        colors = ButtonDefaults.buttonColors(greenBtn, Color.White)) { Text(text, fontWeight = FontWeight.Black) }

@Composable
private fun Status(text: String) {
    // Draws nothing for an empty text.
    if (text.isNotEmpty()) Text(text, Modifier.padding(top = 8.dp), color = topA, fontWeight = FontWeight.Bold)
}

@Composable
private fun AddPage(stack: SnapshotStateList<FundsPage>, alert: MutableState<Pair<String, String>>,
                    info: MutableState<Map<*, *>?>, payAmount: MutableLongState) {
    val scope = rememberCoroutineScope()
    val amount = remember { mutableStateOf("") }
    Column(Modifier.padding(14.dp)) {
        Field(amount, "Amount (₹)", digits = true)
        FundsButton("Add Points") {
            // Empty input parses to null and becomes 0, which the check below rejects.
            val a = amount.value.toLongOrNull() ?: 0L
            if (a <= 0L) alert.value = "" to "Amount डालें" else scope.launch { fundsPay(payAmount, stack, alert, info, a) }
        }
    }
}

@Composable
private fun PayPage(uid: String, info: Map<*, *>?, amount: Long, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    val utr = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val orderId = remember { mutableStateOf("") }
    // Empty when info is null or has no mode, and that shows the UTR form.
    val mode = info?.get("paymentMode")?.toString().orEmpty()
    // An IMB order gets its id from the server; the order's node then tells when it is paid.
    if (mode == "IMB") LaunchedEffect(Unit) {
        // A missing orderId leaves the id empty, so no listener starts and Check Payment stays
        // disabled.
        try { orderId.value = FundsApi.funds(mapOf("view" to "imbOrder", "amount" to amount))["orderId"]?.toString().orEmpty() }
        catch (e: Exception) { status.value = FundsApi.message(e) }
    }
    // Keyed on the order id, so the listener is attached once the id arrives. The returned
    // ListenerDisposal is the effect's dispose result, which runs when the page leaves or the id
    // changes.
    if (orderId.value.isNotEmpty()) DisposableEffect(orderId.value) {
        val ref = FirebaseDatabase.getInstance().getReference("pointRequests/$uid/${orderId.value}")
        val listener = PayScreenStatusListener(amount, scope, done, status, close)
        ref.addValueEventListener(listener)
        ListenerDisposal(ref, listener)
    }
    Column(Modifier.padding(14.dp).verticalScroll(rememberScrollState())) {
        Text("Amount: ₹$amount", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text("Payment Mode: $mode", color = ink, modifier = Modifier.padding(top = 6.dp))
        Text(info?.get("paymentDetails")?.toString().orEmpty(), color = Color(0xFF374151), modifier = Modifier.padding(top = 6.dp))
        if (mode == "IMB") {
            Text("Order: ${orderId.value}", color = Color.Gray, modifier = Modifier.padding(top = 6.dp))
            // Disabled until an order id exists; the check gets the same done flag as the
            // listener.
            FundsButton("Check Payment", orderId.value.isNotEmpty()) { scope.launch { payScreenCheckOrder(status, orderId, amount, scope, done, close) } }
        } else {
            Field(utr, "UTR / Transaction ID")
            FundsButton("Send", !sending.value) {
                // Set before the launch so Send is disabled while the deposit call runs.
                sending.value = true
                scope.launch { sendDeposit(amount, close, utr, status, sending) }
            }
        }
        Status(status.value)
    }
}

@Composable
private fun WithdrawPage(info: Map<*, *>?, onClosed: (List<Pair<String, String>>) -> Unit, onNeedBank: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val points = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The request id stays the same while an unanswered request for the same points is retried.
    val pending = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Non-map entries are dropped, and a missing from or to becomes an empty string.
    val windows = (info?.get("withdrawWindows") as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }
        .map { "${it["from"] ?: ""}" to "${it["to"] ?: ""}" }
    Column(Modifier.padding(14.dp)) {
        Field(points, "Points", digits = true)
        FundsButton("Withdraw", !busy.value) {
            val p = points.value.toLongOrNull() ?: 0L
            if (p <= 0L) { msg.value = "Points डालें"; return@FundsButton }
            // A first tap with 500 makes a new id; tapping again with 500 reuses it, and changing
            // to 600 makes a fresh one.
            val req = pending.value?.takeIf { it.second == points.value } ?: (BetApi.newRequestId() to points.value)
            pending.value = req
            busy.value = true
            // onNeedBank reads msg when it is called, not when the button is tapped.
            scope.launch { withdrawRequest(p, req.first, onClosed, windows, { onNeedBank(msg.value) }, pending, points, msg, busy) }
        }
        Status(msg.value)
    }
}

@Composable
private fun BankPage(info: MutableState<Map<*, *>?>) {
    val scope = rememberCoroutineScope()
    // Six remember calls are made in the same order every time, so each field keeps its own state;
    // fields[i] matches the i-th label below.
    val fields = List(6) { remember { mutableStateOf("") } }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.padding(14.dp).verticalScroll(rememberScrollState())) {
        listOf("Account Holder Name", "Account Number", "IFSC", "UPI ID", "PhonePe Number", "Google Pay Number")
            .forEachIndexed { i, label -> Field(fields[i], label) }
        FundsButton("Save", !busy.value) {
            busy.value = true
            // The reload lambda starts loadFundsFlowInfo in its own coroutine, refreshing the
            // shared info map.
            scope.launch { bankSave(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], msg, { scope.launch { loadFundsFlowInfo(info) } }, busy) }
        }
        Status(msg.value)
    }
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun HistoryPage(deposits: Boolean) {
    // Null means not loaded yet.
    var items by remember { mutableStateOf<List<Map<String, Any?>>?>(null) }
    var err by remember { mutableStateOf("") }
    // Reruns when the page switches lists or a refresh arrives, and the old list stays shown until
    // the new one replaces it.
    LaunchedEffect(deposits, LocalRefresh.current) {
        err = ""
        // A CancellationException is rethrown, so a cancelled load, for instance when the page
        // leaves, is not shown as an error.
        try {
            // A missing or non-list items value gives an empty list; non-map entries are dropped.
            items = (FundsApi.funds(mapOf("view" to if (deposits) "deposits" else "withdrawals"))["items"] as? List<*>)
                .orEmpty().filterIsInstance<Map<*, *>>() as List<Map<String, Any?>>
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { err = FundsApi.message(e) }
    }
    val list = items
    // The error wins over any list, then the loading text, then the empty text.
    when {
        err.isNotEmpty() -> Text(err, Modifier.padding(20.dp), color = Color(0xFFDC2626))
        list == null -> Text("लोड हो रहा है...", Modifier.padding(20.dp), color = Color.Gray)
        list.isEmpty() -> Text("अभी कोई Request नहीं", Modifier.padding(20.dp), color = Color.Gray)
        else -> LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val row = FundsHistoryItem(list, deposits)
            items(list.size) { row.ShowItem(it) }
        }
    }
}
