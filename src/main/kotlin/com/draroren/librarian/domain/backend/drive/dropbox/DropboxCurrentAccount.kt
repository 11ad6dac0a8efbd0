/*
 * Serializable account record that keeps only the email, which falls back to empty when the field
 * is missing.
 */
package com.draroren.librarian.domain.backend.drive.dropbox

import kotlinx.serialization.Serializable

@Serializable
internal data class DropboxCurrentAccount(val email: String = "")
