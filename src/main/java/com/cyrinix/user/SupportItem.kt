package com.cyrinix.user

/**
 * One row of the Support history: a user message or an admin reply, with its time.
 */
class SupportItem(val isAdmin: Boolean, val message: String, val at: Long)
