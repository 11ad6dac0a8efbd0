/*
 * Carries a network error message with optional details and status code, stamped with
 * PlatformTime's current time unless a timestamp is passed.
 */
package com.draroren.librarian.ui.screens.error

import com.draroren.librarian.util.PlatformTime

data class NetworkErrorInfo(
    val message: String,
    val details: String? = null,
    val statusCode: Int? = null,
    val timestamp: Long = PlatformTime.currentTimeMillis()
)
