package com.draroren.librarian.util

/**
 * Holder for the API base URL.
 */
object ApiBaseUrl {
    /**
     * The API base URL, set during platform initialization.
     * Fallback is empty string - callers should ensure initialization before use.
     */
    var value: String = ""

    /**
     * Returns [value] with trailing slashes stripped to prevent double-slash path construction.
     */
    fun get(): String = value.trimEnd('/')
}
