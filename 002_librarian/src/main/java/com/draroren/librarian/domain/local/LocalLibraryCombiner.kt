package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.repository.BookRepository

class LocalLibraryCombiner(
    private val fileOps: PlatformFileOperations,
    private val metadataService: MetadataService,
    private val bookRepository: BookRepository,
) {
    companion object {
        const val COMBINED_MARKER_FILENAME = "librarian-combined-into.json"
    }

    data class SplitGroup(
        val title: String,
        val fileNames: List<String>,
    )

    /**
     * Inverse journal for combine mutations. Each completed mutation registers the
     * operation that undoes it; on failure the inverses run in reverse order.
     */
    private class RollbackJournal {
        private val steps = mutableListOf<suspend () -> Unit>()

        fun register(rollbackStep: suspend () -> Unit) {
            steps.add(rollbackStep)
        }

        /**
         * Run registered inverses newest-first. A failing rollback step never aborts the
         * remaining ones (best-effort restore); its failure is attached to [cause] so it
         * surfaces alongside the original error instead of replacing it.
         */
        suspend fun rollback(cause: Throwable) {
            // Steps are not removed as they run, so calling rollback again replays every inverse.
            for (i in steps.indices.reversed()) {
                try {
                    steps[i]()
                } catch (t: Throwable) {
                    cause.addSuppressed(t)
                }
            }
        }

        /** Forget all registered steps. */
        fun clear() {
            // After this, a later rollback runs nothing, so completed mutations are no longer
            // undone.
            steps.clear()
        }
    }
}
