package com.cyrinix.user

/** Funds screen ke pages. */
enum class FundsPage { MENU, ADD, PAY, WITHDRAW, BANK, DEPOSITS, WITHDRAWALS }
