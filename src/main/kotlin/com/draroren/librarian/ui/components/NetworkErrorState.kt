/*
 * Holds the current network error as Compose state, so screens that read hasNetworkError and
 * errorInfo recompose when either changes. Both showNetworkError overloads set both values, and
 * clearNetworkError resets them. The exception overload first filters the exception through
 * isNetworkException and otherwise leaves the state unchanged.
 */
package com.draroren.librarian.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf

import com.draroren.librarian.ui.screens.error.NetworkErrorInfo
import com.draroren.librarian.ui.screens.error.createNetworkErrorInfo
import com.draroren.librarian.util.ApiException

/**
 * State management for network errors
 */
@Stable
class NetworkErrorState {
    private val _hasNetworkError = mutableStateOf(false)
    val hasNetworkError: Boolean get() = _hasNetworkError.value

    private val _errorInfo = mutableStateOf<NetworkErrorInfo?>(null)
    val errorInfo: NetworkErrorInfo? get() = _errorInfo.value

    /**
     * A non-network exception is ignored, so an error already being shown stays shown rather than
     * being cleared.
     */
    fun showNetworkError(exception: Exception) {
        if (isNetworkException(exception)) {
            _errorInfo.value = createNetworkErrorInfo(exception)
            _hasNetworkError.value = true
        }
    }

    fun showNetworkError(errorInfo: NetworkErrorInfo) {
        _errorInfo.value = errorInfo
        _hasNetworkError.value = true
    }

    fun clearNetworkError() {
        _hasNetworkError.value = false
        _errorInfo.value = null
    }

    /**
     * Any ApiException counts as a network error. Otherwise the lowercased message is matched
     * against the keywords, so "Connection reset" matches. A null message yields null, which the
     * "== true" check turns into false.
     */
    private fun isNetworkException(exception: Exception): Boolean {
        return exception is ApiException ||
                exception.message?.lowercase()?.let { message ->
                    message.contains("network") ||
                            message.contains("timeout") ||
                            message.contains("connection") ||
                            message.contains("unreachable") ||
                            message.contains("no internet") ||
                            message.contains("offline") ||
                            message.contains("502") ||
                            message.contains("bad gateway") ||
                            message.contains("service unavailable") ||
                            message.contains("gateway timeout")
                } == true
    }
}
