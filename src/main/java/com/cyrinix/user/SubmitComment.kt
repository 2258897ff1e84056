/*
 * Posts a comment through guess. On success it clears the reply box and error, then reloads. On
 * failure it shows the exception message.
 */
package com.cyrinix.user

import androidx.compose.runtime.MutableState

suspend fun submitComment(postId: String, text: String, load: () -> Unit, reply: MutableState<String>, err: MutableState<String>) {
    try {
        guess(mapOf("view" to "comment", "postId" to postId, "text" to text))
        reply.value = ""
        err.value = ""
        load()
    } catch (e: Exception) {
        err.value = e.message ?: ""
    }
}
