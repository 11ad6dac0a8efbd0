/*
 * Serializable chunk descriptor with an Int index plus a Long offset and size, all required.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DownloadFileChunk(
    val index: Int,
    val offset: Long,
    val size: Long,
)
