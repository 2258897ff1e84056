package com.cyrinix.user

/**
 * Private to this file, so no other file can build or read it.
 */
private class SupportItem(val admin: Boolean, val text: String, val at: Long)
