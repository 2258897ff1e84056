/*
 * Pairs a message string with a Long creation time, both read-only.
 */
package com.cyrinix.user

class BellMessage(val message: String, val createdAt: Long)
