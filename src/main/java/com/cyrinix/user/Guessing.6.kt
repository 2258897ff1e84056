package com.cyrinix.user

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
private fun postCardLaunchSubmit(
    scope: CoroutineScope,
    onSuccess: () -> Unit,
    token: String,
    onboarded: String
) {
    // The launch returns at once; onSuccess is handed on to postCardRequest.
    scope.launch { postCardRequest(onSuccess, token, onboarded) }
}

private fun postCardOnClick(
    scope: CoroutineScope,
    title: MutableState<String>,
    content: MutableState<String>,
    token: String,
    onSuccess: () -> Unit
) {
    // The trimmed title is both checked and saved, so a title of only whitespace counts as empty.
    val cleanTitle = title.value.trim()
    if (cleanTitle.isEmpty()) {
        // An empty title launches nothing; the message is written into the state passed here and
        // the click ends.
        postCardLambda5(content, "1 से 500 अक्षर लिखें")
        return
    }
    // The save runs in the scope's coroutine, so the click returns before it finishes; the states
    // and onSuccess go along with it.
    scope.launch { postCardSave(token, cleanTitle, onSuccess, title, content) }
}




/**
 * Each of these helpers just assigns a Compose state, so readers of that state recompose.
 */
@Suppress("FunctionName")
private fun guessingScreenLambda2(sel: MutableState<String>, it: String) {
    sel.value = it
}

@Suppress("FunctionName")
private fun guessingScreenLambda5(published: MutableState<List<Map<*, *>>>, it: List<Map<*, *>>) {
    published.value = it
}

@Suppress("FunctionName")
private fun guessingScreenLambda8(err: MutableState<String>, it: String) {
    err.value = it
}

@Suppress("FunctionName")
fun guessingScreenLambda11(rev: MutableIntState, value: Int) {
    rev.intValue = value
}

@Suppress("FunctionName")
private fun boardCardLambda2(chatFor: MutableState<Map<*, *>?>, it: Map<*, *>?) {
    chatFor.value = it
}

@Suppress("FunctionName")
private fun boardCardLambda5(delFor: MutableState<String>, it: String) {
    delFor.value = it
}

@Suppress("FunctionName")
private fun writeCardLambda2(own: MutableState<List<Map<*, *>>>, it: List<Map<*, *>>) {
    own.value = it
}

@Suppress("FunctionName")
private fun writeCardLambda5(tTitle: MutableState<String>, it: String) {
    tTitle.value = it
}

@Suppress("FunctionName")
private fun writeCardLambda8(tDesc: MutableState<String>, it: String) {
    tDesc.value = it
}

@Suppress("FunctionName")
private fun writeCardLambda11(tYtUrl: MutableState<String>, it: String) {
    tYtUrl.value = it
}

@Suppress("FunctionName")
private fun writeCardLambda14(tTtUrl: MutableState<String>, it: String) {
    tTtUrl.value = it
}

@Suppress("FunctionName")
private fun writeCardLambda17(tImages: MutableState<String>, it: String) {
    tImages.value = it
}

@Suppress("FunctionName")
fun writeCardLambda20(msgFor: MutableState<String>, it: String) {
    msgFor.value = it
}

@Suppress("FunctionName")
fun postCardLambda2(content: MutableState<String>, it: String) {
    content.value = it
}

@Suppress("FunctionName")
fun postCardLambda5(err: MutableState<String>, it: String) {
    err.value = it
}
