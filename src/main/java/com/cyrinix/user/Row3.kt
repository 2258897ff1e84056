/*
 * Declares a file-private class holding two strings and a long.
 */
package com.cyrinix.user

private class Row3(val n: String, val p: Long, val t: String)
