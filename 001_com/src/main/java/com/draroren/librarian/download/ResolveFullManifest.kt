package com.draroren.librarian.download

import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.model.Book

/**
 * Fetch the full download manifest for [book].
 */
internal suspend fun DesktopDownloadManager.resolveFullManifest(book: Book): DownloadManifestResponse =
    downloadManifestResolver.resolve(book)
