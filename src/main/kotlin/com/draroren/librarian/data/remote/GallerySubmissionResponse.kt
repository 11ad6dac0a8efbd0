/*
 * Serializable response body whose single integer id kotlinx.serialization decodes from a gallery
 * submission reply.
 */
package com.draroren.librarian.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class GallerySubmissionResponse(
    val id: Int,
)
