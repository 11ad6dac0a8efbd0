package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.PaginationDto
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.data.remote.dto.SeriesResponse

class BookRepositoryImpl : BookRepository {
    /**
     * Filters, then sorts, then slices out one page; page numbers start at 1.
     */
    private fun paginateSeries(
        series: List<SeriesDto>,
        page: Int,
        perPage: Int,
        sort: String,
        search: String?
    ): SeriesResponse {
        // Apply search filter first
        val filteredSeries = search?.takeIf { it.isNotBlank() }?.let { query ->
            series.filter { series ->
                series.name.contains(query, ignoreCase = true) ||
                    series.authors.any { it.contains(query, ignoreCase = true) }
            }
        } ?: series

        // Apply sorting
        val sortedSeries = when (sort) {
            "name_desc" -> {
                // Lowercased names are computed once per series before sorting, not on every
                // comparison.
                val normalizedSeries = withNormalizedSeriesNames(filteredSeries)
                normalizedSeries.sortedByDescending { it.normalizedName }.map { it.series }
            }
            "book_count_asc" -> filteredSeries.sortedBy { it.bookCount }
            "book_count_desc" -> filteredSeries.sortedByDescending { it.bookCount }
            "author_name" -> filteredSeries.sortedBy { it.authors.firstOrNull()?.lowercase() ?: "" }
            else -> {
                // Any unrecognised sort value falls back to ascending name order.
                val normalizedSeries = withNormalizedSeriesNames(filteredSeries)
                normalizedSeries.sortedBy { it.normalizedName }.map { it.series }
            }
        }

        // Apply pagination
        val startIndex = (page - 1) * perPage
        // Clamped so the last page can be short: page 3 of 25 series at 10 per page holds indices
        // 20 until 25.
        val endIndex = minOf(startIndex + perPage, sortedSeries.size)
        
        // A page past the end yields an empty list instead of letting subList throw.
        val paginatedData = if (startIndex < sortedSeries.size) {
            sortedSeries.subList(startIndex, endIndex)
        } else {
            emptyList<SeriesDto>()
        }

        // Ceiling division: (25 + 9) / 10 = 3 pages; no matches give 0 pages and no next page.
        val totalPages = (sortedSeries.size + perPage - 1) / perPage

        return SeriesResponse(
            data = paginatedData,
            pagination = PaginationDto(
                currentPage = page,
                itemsPerPage = perPage,
                totalItems = sortedSeries.size,
                totalPages = totalPages,
                hasNextPage = page < totalPages,
                hasPrevPage = page > 1
            )
        )
    }

    private fun withNormalizedAuthorNames(authors: List<AuthorDto>): List<NormalizedAuthor> {
        return authors.map { NormalizedAuthor(it, it.name.lowercase()) }
    }

    private fun withNormalizedSeriesNames(series: List<SeriesDto>): List<NormalizedSeries> {
        return series.map { NormalizedSeries(it, it.name.lowercase()) }
    }
}
