package com.draroren.librarian.domain.backend

/**
 * AB Librarian V1 sync endpoint plus the token to present.
 *
 * [baseUrl] is the server root **including** the `/api/v1` suffix, e.g.
 * `https://abl.example/api/v1`.
 */
data class ResolvedSyncApiTarget(
    val baseUrl: String,
    val authToken: String,
)
