package com.draroren.librarian.domain.download

import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.model.Book

/**
 * Dispatches through the [DownloadManifestSource] seam: books with no
 * [Book.backendId] use [draroRenSource]; backend-stamped books look up the connected
 * backend whose [BackendSource.id] matches and use that backend's [DownloadManifestSource],
 * resolved from [sourcesByType] by that backend's [BackendType].
 *
 * The stamped `backendId` is read from the [Book].
 *
 * Supply a [BackendManager] (or a [connectedBackendsProvider]) when resolving
 * backend-stamped books.
 *
 * [connectedBackendsProvider], when supplied, takes precedence over [backendManager].
 * Throws if no connected backend matches [Book.backendId], or if no
 * [DownloadManifestSource] is registered for that backend's [BackendType].
 */
class DownloadManifestResolver(
    private val draroRenSource: DownloadManifestSource,
    private val backendManager: BackendManager? = null,
    private val sourcesByType: Map<BackendType, DownloadManifestSource> = emptyMap(),
    private val connectedBackendsProvider: (() -> List<BackendSource>)? = null,
) {
    suspend fun resolve(book: Book): DownloadManifestResponse? = resolveWith(book) { source, backend ->
        source.getManifest(book, backend)
    }

    /** See [DownloadManifestSource.getLightweightManifest]. */
    suspend fun resolveLightweight(book: Book): DownloadManifestResponse? =
        resolveWith(book) { source, backend ->
            source.getLightweightManifest(book, backend)
        }

    /**
     * Both public methods share this dispatch, so full and lightweight fetches always pick the
     * same source.
     */
    private suspend fun resolveWith(
        book: Book,
        fetch: suspend (DownloadManifestSource, BackendSource?) -> DownloadManifestResponse?,
    ): DownloadManifestResponse? {
        // A null backendId always takes the AB Librarian path, even with no manager or type map
        // supplied, and the fetch gets a null backend.
        val backendId = book.backendId ?: return fetch(draroRenSource, null)

        // Prefer the supplied connected-backend snapshot when present; otherwise consult
        // BackendManager's live StateFlow.
        val connected = connectedBackendsProvider?.invoke() ?: backendManager?.connectedBackends?.value ?: emptyList()
        // Matching is by id only. A stamped book whose backend has disconnected throws here
        // instead of falling back to the AB Librarian source, and so does any stamped book when
        // nothing connected is supplied.
        val backend =
            connected.find { it.id == backendId }
                ?: error("Backend '$backendId' required to download '${book.title}' is no longer connected")
        // With the default empty map, every stamped book fails here.
        val source =
            sourcesByType[backend.type]
                ?: error("No DownloadManifestSource registered for backend type ${backend.type}")
        return fetch(source, backend)
    }
}
