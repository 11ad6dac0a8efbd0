/*
 * Serializable, module-internal holder for a single id string field.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveFileIdResponse(val id: String)
