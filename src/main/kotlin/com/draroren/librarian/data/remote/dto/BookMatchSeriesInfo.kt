/*
 * Series name and number for a book match, each null when absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BookMatchSeriesInfo(
    val seriesName: String? = null,
    val number: String? = null,
)
