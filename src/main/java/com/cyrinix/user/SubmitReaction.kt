package com.cyrinix.user

/**
 * Catches Throwable rather than just Exception, so every failure from guess is swallowed without a
 * message.
 */
suspend fun submitReaction(postId: String, reaction: String, load: () -> Unit) {
    try {
        guess(mapOf("view" to "react", "postId" to postId, "reaction" to reaction))
    } catch (e: Throwable) {
        // नतीजा कुछ भी हो, कार्ड दोबारा लोड होता है
    }
    load()
}
