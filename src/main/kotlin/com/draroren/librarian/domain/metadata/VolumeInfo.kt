package com.draroren.librarian.domain.metadata

import kotlinx.serialization.Serializable

/**
 * Property names double as serialized keys of the Google Books volumeInfo object.
 */
@Serializable
internal data class VolumeInfo(
    val title: String = "",
    val authors: List<String> = emptyList(),
    val description: String? = null,
    val publishedDate: String? = null,
    val industryIdentifiers: List<IndustryIdentifier> = emptyList(),
    val imageLinks: ImageLinks? = null,
) {
    @Serializable
    data class ImageLinks(
        val thumbnail: String? = null,
    )
}
