// Kept out of the build: part of another version of the Guessing screen (see README).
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
    err: MutableState<String>,
    token: String,
    onSuccess: () -> Unit
) {
    // The trimmed title is both checked and saved, so a title of only whitespace counts as empty.
    val cleanTitle = title.value.trim()
    if (cleanTitle.isEmpty()) {
        // An empty title launches nothing; the message is written into the error state and the
        // click ends.
        setPostCardError(err, "1 से 500 अक्षर लिखें")
        return
    }
    // The save runs in the scope's coroutine, so the click returns before it finishes; the states
    // and onSuccess go along with it.
    scope.launch { postCardSave(token, cleanTitle, onSuccess, title, content) }
}
