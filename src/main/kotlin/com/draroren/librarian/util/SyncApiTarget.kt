package com.draroren.librarian.util

/**
 * Runtime target for optional self-hosted sync.
 */
object SyncApiTarget {
    var baseUrl: String? = null
    var authToken: String? = null
    
    /**
     * Both fields are reset together, so a token is never left without its base URL.
     */
    fun clear() {
        baseUrl = null
        authToken = null
    }
}
