/*
 * Serializable match-search query that needs only a title; the other fields default to null, and
 * includeFiles defaults to true.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BookMatchSearchRequest(
    val title: String,
    val author: String? = null,
    val series: String? = null,
    val seriesNumber: String? = null,
    val includeFiles: Boolean = true
)
