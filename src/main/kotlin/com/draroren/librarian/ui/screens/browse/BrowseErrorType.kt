/*
 * Browse failures, split into authentication failures and network failures that may be retried.
 */
package com.draroren.librarian.ui.screens.browse

sealed class BrowseErrorType {
    object AuthenticationRequired : BrowseErrorType()
    data class NetworkError(val message: String, val isRetryable: Boolean) : BrowseErrorType()
}
