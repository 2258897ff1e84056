/*
 * Bundles BellMessage rows with an unread count and a markSeen callback.
 */
package com.cyrinix.user

class BellState(val rows: List<BellMessage>, val unread: Int, val markSeen: () -> Unit)
