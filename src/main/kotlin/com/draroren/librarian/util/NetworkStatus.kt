/*
 * Connectivity states held by the status manager, which starts at UNKNOWN.
 */
package com.draroren.librarian.util

enum class NetworkStatus {
    CONNECTED,
    DISCONNECTED,
    UNKNOWN
}
