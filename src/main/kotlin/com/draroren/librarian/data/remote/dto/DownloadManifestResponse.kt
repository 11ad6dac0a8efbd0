package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Download manifest response DTO.
 *
 * Lists the files that make up an audiobook.
 */
@Serializable
data class DownloadManifestResponse(
    @SerialName("book_id")
    val bookId: Int,
    val title: String,
    @SerialName("total_files")
    val totalFiles: Int,
    @SerialName("total_size")
    val totalSize: Long,
    val files: List<DownloadFileInfo>,
    @SerialName("generated_at")
    val generatedAt: String? = null,
    /** Content source, e.g. "librivox" */
    val source: String? = null,
    /** LibriVox-specific metadata */
    val librivox: LibrivoxManifestInfo? = null
) {
    /** Whether the content source is LibriVox */
    val isLibrivox: Boolean
        get() = source == "librivox"
}
