package com.draroren.librarian.domain.backend

/**
 * apiId is only opened when apiUrl matches the configured API base URL.
 */
data class BookShareLink(val apiId: Int, val apiUrl: String)
