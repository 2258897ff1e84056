/*
 * Declares one shared, memberless object that carries no state.
 */
package com.cyrinix.user

object Loading
