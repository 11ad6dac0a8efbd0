package com.draroren.librarian.domain.backend

/**
 * Parsed target of a server connect link, holding the backend settings it carries.
 */
data class BackendConnectLink(
    val backendType: BackendType?,
    val serverUrl: String? = null,
    val username: String? = null,
    val email: String? = null,
    val authToken: String? = null,
    val apiToken: String? = null,
    val plexToken: String? = null,
    val jellyfinToken: String? = null,
    val jellyfinUserId: String? = null,
    val libraryKey: String? = null,
    val libraryId: String? = null,
    val folderId: String? = null,
    val folderPath: String? = null,
    val label: String? = null,
    val otpToken: String? = null,
    val otpCode: String? = null
)
