package com.draroren.librarian.download

import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.download.DownloadManifestResolver
import com.draroren.librarian.domain.model.Book

/**
 * Resolves the download manifest for [book] through [resolver].
 */
internal suspend fun resolveManifest(
    resolver: DownloadManifestResolver,
    book: Book,
): DownloadManifestResponse =
    resolver.resolve(book) ?: error("No download manifest for '${book.title}'")
