/*
 * Decides from a NetworkStatus whether to try a call, and flags exceptions as network failures by
 * their message text.
 */
package com.draroren.librarian.util

object NetworkUtils {
    fun shouldAttemptNetworkOperation(
        networkStatus: NetworkStatus,
        allowOffline: Boolean = false
    ): Boolean = when (networkStatus) {
        NetworkStatus.CONNECTED -> true
        NetworkStatus.DISCONNECTED -> allowOffline
        // UNKNOWN counts as online, so calls go ahead before any check has run.
        NetworkStatus.UNKNOWN -> true
    }

    fun isNetworkException(exception: Exception): Boolean {
        // A null message matches nothing; "Connection refused" is lowercased and hits
        // "connection".
        val message = exception.message?.lowercase() ?: ""
        return message.contains("network") ||
                message.contains("timeout") ||
                message.contains("connection") ||
                message.contains("unreachable") ||
                message.contains("no internet") ||
                message.contains("offline")
    }
}
