/*
 * Decodes a JSON object whose progress field lists reading-progress records.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProgressListResponse(
    val progress: List<ReadingProgressDto>,
)
