package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.GenreBooksResponse
import com.draroren.librarian.data.remote.dto.GenreSeriesResponse
import com.draroren.librarian.data.remote.dto.SeriesBooksResponse
import com.draroren.librarian.data.remote.dto.TagFilterDto
import javax.inject.Inject
import kotlinx.coroutines.flow.first

/**
 * Turns BookApi results into plain values by throwing on failure, and passes book pages through
 * the blocked set read from BlockRepository.
 */
class BookRepositoryImpl @Inject constructor(
    private val bookApi: BookApi,
    private val blockRepository: BlockRepository,
) : BookRepository {

    override suspend fun getGenreBooksWithTags(
        genre: String, sort: String,
        page: Int, perPage: Int, tagSpecs: List<String>
    ): GenreBooksResponse {
        // One snapshot of the blocked set, taken before the request. first() waits for the flow's
        // first emission, and blocks added later do not affect this page.
        val blocked = blockRepository.observeBlocked().first()
        // getOrThrow rethrows the API failure, so nothing is filtered in that case.
        return withBlockedRemoved(
            bookApi.getGenreBooks(genre, sort, page, perPage, tagSpecs).getOrThrow(),
            blocked
        )
    }

    /**
     * Series pages are returned as received, without reading the blocked set.
     */
    override suspend fun getGenreSeries(
        genre: String, sort: String,
        page: Int, perPage: Int
    ): GenreSeriesResponse =
        bookApi.getGenreSeries(genre, sort, page, perPage).getOrThrow()

    override suspend fun getGenreSeriesWithTags(
        genre: String, sort: String,
        page: Int, perPage: Int, tagSpecs: List<String>
    ): GenreSeriesResponse =
        bookApi.getGenreSeries(genre, sort, page, perPage, tagSpecs).getOrThrow()

    override suspend fun getSeriesBooks(
        seriesId: Int,
        genreIds: List<Int>,
        page: Int,
        perPage: Int
    ): SeriesBooksResponse {
        val blocked = blockRepository.observeBlocked().first()
        return withBlockedRemoved(
            bookApi.getSeriesBooks(seriesId, genreIds, page = page, perPage = perPage).getOrThrow(),
            blocked
        )
    }

    override suspend fun getSeriesBooksWithTags(
        seriesId: Int, tagSpecs: List<String>,
        page: Int, perPage: Int
    ): SeriesBooksResponse {
        val blocked = blockRepository.observeBlocked().first()
        return withBlockedRemoved(
            bookApi.getSeriesBooks(
                seriesId, tagSpecs = tagSpecs, page = page, perPage = perPage
            ).getOrThrow(),
            blocked
        )
    }

    override suspend fun getMyTagFilters(): List<TagFilterDto> =
        bookApi.getMyTagFilters().getOrThrow()

    override suspend fun addMyTagFilter(tag: String, mode: String): TagFilterDto =
        bookApi.addMyTagFilter(tag, mode).getOrThrow()

    /**
     * Unlike the other calls, a failure comes back inside the Result instead of being thrown.
     */
    override suspend fun deleteMyTagFilter(filterId: Int): Result<Unit> =
        bookApi.deleteMyTagFilter(filterId)
}
