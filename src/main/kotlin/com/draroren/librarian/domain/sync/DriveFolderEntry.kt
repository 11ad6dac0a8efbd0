/*
 * Serializable record that carries only a single id string.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveFolderEntry(val id: String)
