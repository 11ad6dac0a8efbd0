/*
 * Serializable record pairing a String localSkinId with an Int serverSkinId.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
data class GallerySubmissionRecord(
    val localSkinId: String,
    val serverSkinId: Int,
)
