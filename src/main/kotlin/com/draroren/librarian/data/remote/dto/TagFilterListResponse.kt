package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/** Envelope para el listado de filtros. */
@Serializable
data class TagFilterListResponse(
    val data: List<TagFilterDto> = emptyList()
)
