/*
 * Serializable response model pairing a list of download chunks with the chunk size, read from the
 * snake_case keys chunk_size and chunks.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FileChunksResponse(
    @SerialName("chunk_size") val chunkSize: Long,
    @SerialName("chunks") val chunks: List<DownloadFileChunk>,
)
