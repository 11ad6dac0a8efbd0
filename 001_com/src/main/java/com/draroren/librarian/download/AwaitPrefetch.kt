package com.draroren.librarian.download

import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import kotlinx.coroutines.Deferred

/**
 * Waits for the manifest request that was already started and returns its result.
 */
internal suspend fun awaitPrefetch(prefetch: Deferred<DownloadManifestResponse>): DownloadManifestResponse =
    prefetch.await()
