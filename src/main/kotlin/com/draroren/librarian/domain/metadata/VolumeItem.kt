/*
 * Serializable holder pairing a volume id with its VolumeInfo for kotlinx.serialization.
 */
package com.draroren.librarian.domain.metadata

import kotlinx.serialization.Serializable

@Serializable
internal data class VolumeItem(
    val id: String,
    val volumeInfo: VolumeInfo,
)
