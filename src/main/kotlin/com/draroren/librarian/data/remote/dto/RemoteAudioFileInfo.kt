/*
 * Serializable record of a remote audio file; all five fields default to null, so decoding
 * tolerates absent keys.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAudioFileInfo(
    val fileName: String? = null,
    val format: String? = null,
    val duration: Int? = null,
    val sizeBytes: Long? = null,
    val chapterNumber: Int? = null
)
