/*
 * Decodes three optional URL strings from snake_case JSON keys.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so any of the three keys can be absent without failing to decode.
 */
@Serializable
data class LibrivoxManifestInfo(
    @SerialName("url_librivox") val urlLibrivox: String? = null,
    @SerialName("url_zip_file") val urlZipFile: String? = null,
    @SerialName("url_iarchive") val urlIarchive: String? = null,
)
