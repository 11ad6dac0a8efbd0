/*
 * Serializable request body that carries only the cursor string, for sending a paging continuation
 * call.
 */
package com.draroren.librarian.domain.backend.drive.dropbox

import kotlinx.serialization.Serializable

@Serializable
internal data class DropboxContinueRequest(val cursor: String)
