package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

/**
 * Dropbox `/files/list_folder` and `/files/list_folder/continue` request and
 * response schemas.
 *
 * Dropbox's wire format uses snake_case field names (e.g. `has_more`), so each
 * remapped field is pinned to its wire name via `@SerialName`.
 */

@Serializable
data class DropboxListFolderArg(
    val path: String,
)
