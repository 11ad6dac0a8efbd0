/*
 * Keeps the user's community edits to books as a list of contributions stored in the app settings,
 * and moves each one through LOCAL_ONLY, PENDING_UPLOAD and SUBMITTED, then to APPROVED or
 * REJECTED. saveLocalEdits compares the form with the book, applies the new values to the local
 * book and keeps at most one LOCAL_ONLY entry per book. queueContributionForUpload sets the entry
 * to PENDING_UPLOAD and sends it to the contribution API; a failed upload leaves it there for
 * syncPendingUploads to retry. syncContributionStatuses pulls review results by server id, and
 * retraction restores the book from the stored original values. Every change reads settings.value,
 * builds a new list and writes the whole list back through
 * settingsManager.updatePendingContributions.
 */
package com.draroren.librarian.domain.contributions

import com.draroren.librarian.data.remote.ContributionApi
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.ContributionStatus
import com.draroren.librarian.domain.model.FieldChange
import com.draroren.librarian.domain.model.PendingContribution
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

class PendingContributionsManager(
    private val settingsManager: SettingsManager,
    private val bookRepository: BookRepository,
    private val contributionApi: ContributionApi
) {
    /**
     * Read fresh from the settings manager on every access, so each .value below is the snapshot
     * current at that moment.
     */
    private val settings: StateFlow<AppSettings>
        get() = settingsManager.settings

    /** Observe all pending contributions (local + server-synced). */
    val pendingContributions: Flow<List<PendingContribution>> =
        settings.map { it.pendingContributions }

    /**
     * True while an entry is waiting to upload or waiting for review; LOCAL_ONLY, APPROVED and
     * REJECTED entries do not count.
     */
    fun hasServerSyncWork(): Boolean =
        settings.value.pendingContributions.any {
            it.status == ContributionStatus.PENDING_UPLOAD ||
                it.status == ContributionStatus.SUBMITTED
        }

    /**
     * Stores local edits and immediately queues them for upload when the backend
     * can be reached. If upload fails, the contribution remains eligible for retry.
     */
    suspend fun submitContribution(
        book: Book,
        newTitle: String,
        newAuthor: String,
        newNarrator: String,
        newSeries: String,
        newSeriesNumber: String,
        newDescription: String,
        newGenres: List<String> = book.genres
    ): ContributionSubmissionOutcome {
        // A null result means no field differed from the book, so nothing was stored and no upload
        // is tried.
        val contribution = saveLocalEdits(
            book = book,
            newTitle = newTitle,
            newAuthor = newAuthor,
            newNarrator = newNarrator,
            newSeries = newSeries,
            newSeriesNumber = newSeriesNumber,
            newDescription = newDescription,
            newGenres = newGenres
        ) ?: return ContributionSubmissionOutcome.NO_CHANGES
        // By this point the local save has already happened, so the outcome only describes the
        // upload: LOCAL_ONLY when the book has no apiId, QUEUED_FOR_RETRY when the API call fails.
        return queueContributionForUpload(contribution.id)
    }

    /**
     * Save community edits locally without contacting the contribution API.
     * The local book is updated immediately and the contribution is kept as LOCAL_ONLY.
     */
    suspend fun saveLocalEdits(
        book: Book,
        newTitle: String,
        newAuthor: String,
        newNarrator: String,
        newSeries: String,
        newSeriesNumber: String,
        newDescription: String,
        newGenres: List<String> = book.genres
    ): PendingContribution? {
        val changes = buildChanges(
            book = book,
            newTitle = newTitle,
            newAuthor = newAuthor,
            newNarrator = newNarrator,
            newSeries = newSeries,
            newSeriesNumber = newSeriesNumber,
            newDescription = newDescription,
            newGenres = newGenres
        )
        // With no changes, neither the book nor the pending list is touched.
        if (changes.isEmpty()) return null

        // Update the local book immediately so the UI reflects the edits
        val provisionalBook = book.copy(
            title = newTitle.trim().ifBlank { book.title },
            author = newAuthor.trim().ifBlank { null },
            narrator = newNarrator.trim().ifBlank { null },
            series = newSeries.trim().ifBlank { null },
            seriesNumber = newSeriesNumber.trim().ifBlank { null },
            genres = newGenres,
            description = newDescription.trim().ifBlank { null }
        )
        // A blank title keeps the existing title because the title field has no null fallback,
        // while other blank fields become null. The whole genres list is replaced even though
        // buildChanges compares only its first item.
        bookRepository.updateBookLocally(provisionalBook)

        // Earlier LOCAL_ONLY edits for this book are merged in, keeping their original values
        val previous = settings.value.pendingContributions
            .firstOrNull { it.bookId == book.id && it.status == ContributionStatus.LOCAL_ONLY }
        // In a map sum, entries on the right win, so fields from this save replace earlier ones
        // but keep the earlier originalValue. For example, an earlier title change A→B followed by
        // B→C is stored as A→C, so a retraction still restores A. Fields changed only in the
        // earlier save are carried over unchanged.
        val mergedChanges = previous?.changes.orEmpty() + changes.mapValues { (field, change) ->
            previous?.changes?.get(field)?.let { change.copy(originalValue = it.originalValue) } ?: change
        }

        // A fresh id and createdAt are issued on every save, so the merged entry replaces the old
        // one under a new id.
        val contribution = PendingContribution(
            id = generateId(),
            bookId = book.id,
            bookApiId = book.apiId,
            bookTitle = book.title,
            contentPath = book.contentPath,
            changes = mergedChanges,
            createdAt = PlatformTime.currentTimeMillis(),
            status = ContributionStatus.LOCAL_ONLY
        )

        // Replace any existing LOCAL_ONLY contribution for this book
        val current = settings.value.pendingContributions
            .filterNot { it.bookId == book.id && it.status == ContributionStatus.LOCAL_ONLY }
            .toMutableList()
        current.add(contribution)
        // The whole list is written back, with the new entry appended last.
        settingsManager.updatePendingContributions(current)

        // The count covers only the fields changed in this save, not the merged total.
        Napier.i("Saved local edits for '${book.title}' with ${changes.size} field(s)", tag = TAG)
        return contribution
    }

    suspend fun queueContributionForUpload(contributionId: String): ContributionSubmissionOutcome {
        // An unknown id is reported as NO_CHANGES.
        val contribution = settings.value.pendingContributions
            .firstOrNull { it.id == contributionId }
            ?: return ContributionSubmissionOutcome.NO_CHANGES
        // A book without an apiId cannot be uploaded; its entry stays in whatever status it
        // already had.
        val bookApiId = contribution.bookApiId
            ?: return ContributionSubmissionOutcome.LOCAL_ONLY

        // The status is set before the network call, so if the upload fails or is interrupted the
        // entry is already PENDING_UPLOAD and syncPendingUploads will pick it up.
        updateLocalStatus(contribution.id, ContributionStatus.PENDING_UPLOAD)
        // The snapshot taken before the status change is passed on; uploadContribution uses only
        // its id and changes.
        return uploadContribution(contribution, bookApiId)
    }

    /**
     * Explicitly upload a book's LOCAL_ONLY contribution to the backend API.
     */
    suspend fun submitLocalEdits(bookId: Int): ContributionSubmissionOutcome {
        // Only a LOCAL_ONLY entry qualifies; entries already PENDING_UPLOAD are left to
        // syncPendingUploads.
        val contribution = settings.value.pendingContributions
            .firstOrNull { it.bookId == bookId && it.status == ContributionStatus.LOCAL_ONLY }
            ?: return ContributionSubmissionOutcome.NO_CHANGES
        return queueContributionForUpload(contribution.id)
    }

    suspend fun syncPendingUploads() {
        // Works on a snapshot and uploads one entry at a time; outcomes are ignored, and failed
        // entries stay PENDING_UPLOAD for the next call.
        val pending = settings.value.pendingContributions
            .filter { it.status == ContributionStatus.PENDING_UPLOAD }
        pending.forEach { contribution ->
            val bookApiId = contribution.bookApiId ?: return@forEach
            uploadContribution(contribution, bookApiId)
        }
    }

    /**
     * Fetch the contributor's contribution statuses from the server and update local state.
     */
    suspend fun syncContributionStatuses() {
        // On failure the local list is left exactly as it was.
        val result = contributionApi.fetchMine()
        if (result.isFailure) {
            val e = result.exceptionOrNull()
            Napier.w("Failed to sync contribution statuses: ${e?.message}", tag = TAG)
            return
        }
        val serverItems = result.getOrThrow()
        val local = settings.value.pendingContributions.toMutableList()
        var changed = false
        serverItems.forEach { item ->
            val idx = local.indexOfFirst { it.serverId == item.id }
            if (idx != -1) {
                val localItem = local[idx]
                // Any status string other than "approved" or "rejected" maps to SUBMITTED.
                val newStatus = when (item.status) {
                    "approved" -> ContributionStatus.APPROVED
                    "rejected" -> ContributionStatus.REJECTED
                    else -> ContributionStatus.SUBMITTED
                }
                // An entry is rewritten only when its status or reviewer notes actually differ,
                // and all changes are saved in a single write at the end.
                if (localItem.status != newStatus || localItem.reviewerNotes != item.reviewerNotes) {
                    local[idx] = localItem.copy(
                        status = newStatus,
                        reviewerNotes = item.reviewerNotes
                    )
                    changed = true
                }
            }
        }
        if (changed) settingsManager.updatePendingContributions(local)
    }

    /**
     * Retract a contribution: ask the server to withdraw it, revert the local
     * book record to pre-edit values, then remove it locally.
     */
    suspend fun retractContribution(contributionId: String) {
        // An unknown id returns without doing anything.
        val contribution = settings.value.pendingContributions
            .firstOrNull { it.id == contributionId } ?: return
        // Notify the server if we have a server-assigned ID
        contribution.serverId?.let { serverId ->
            val result = contributionApi.retract(serverId)
            // A failed server retraction is only logged; the local revert and removal still go
            // ahead.
            if (result.isFailure) {
                val e = result.exceptionOrNull()
                Napier.w("Could not retract server contribution $serverId: ${e?.message}", tag = TAG)
            }
        }
        // Revert local book changes
        revertLocalChanges(contribution)
        // Remove from pending list
        val updated = settings.value.pendingContributions
            .filter { it.id != contributionId }
        // The list is read again here, after the awaited calls above, instead of reusing the
        // earlier snapshot.
        settingsManager.updatePendingContributions(updated)
    }

    /**
     * Drops the entry without contacting the server or reverting the book.
     */
    suspend fun removeContribution(contributionId: String) {
        val updated = settings.value.pendingContributions
            .filter { it.id != contributionId }
        settingsManager.updatePendingContributions(updated)
    }

    suspend fun clearProcessed() {
        // Keeps only entries still in progress; APPROVED, REJECTED and any other status are
        // dropped.
        val updated = settings.value.pendingContributions
            .filter {
                it.status == ContributionStatus.LOCAL_ONLY ||
                    it.status == ContributionStatus.PENDING_UPLOAD ||
                    it.status == ContributionStatus.SUBMITTED
            }
        settingsManager.updatePendingContributions(updated)
    }

    private suspend fun uploadContribution(
        contribution: PendingContribution,
        bookApiId: Int
    ): ContributionSubmissionOutcome {
        // Sends the merged field map keyed by field name, for example "title" or "seriesNumber".
        val result = contributionApi.submit(bookApiId, contribution.changes)
        if (result.isFailure) {
            val e = result.exceptionOrNull()
            Napier.w("Upload failed for contribution ${contribution.id}: ${e?.message}", tag = TAG)
            // The status is not changed here, so an entry queued by queueContributionForUpload
            // stays PENDING_UPLOAD.
            return ContributionSubmissionOutcome.QUEUED_FOR_RETRY
        }
        val response = result.getOrThrow()
        // The server id stored here is what syncContributionStatuses matches on and what
        // retractContribution sends.
        updateLocalStatus(contribution.id, ContributionStatus.SUBMITTED, serverId = response.id)
        Napier.i("Uploaded contribution ${contribution.id} → server id ${response.id}", tag = TAG)
        return ContributionSubmissionOutcome.SUBMITTED
    }

    private suspend fun updateLocalStatus(
        localId: String,
        status: ContributionStatus,
        serverId: Long? = null,
        reviewerNotes: String? = null
    ) {
        // A null serverId or reviewerNotes means the existing value is kept, so these arguments
        // can set a value but never clear one. An unmatched id writes the list back unchanged.
        val updated = settings.value.pendingContributions.map { c ->
            if (c.id == localId) {
                c.copy(
                    status = status,
                    serverId = serverId ?: c.serverId,
                    reviewerNotes = reviewerNotes ?: c.reviewerNotes
                )
            } else {
                c
            }
        }
        settingsManager.updatePendingContributions(updated)
    }

    private suspend fun revertLocalChanges(contribution: PendingContribution) {
        // If the lookup fails or finds no book, nothing is reverted.
        val existing = bookRepository.getBook(contribution.bookId).getOrNull() ?: return
        // Only fields present in the contribution's changes with a non-null originalValue are set
        // back; every other field keeps its current value.
        val reverted = existing.copy(
            title = originalValue(contribution, "title") ?: existing.title,
            author = originalValue(contribution, "author") ?: existing.author,
            narrator = originalValue(contribution, "narrator") ?: existing.narrator,
            series = originalValue(contribution, "series") ?: existing.series,
            seriesNumber = originalValue(contribution, "seriesNumber") ?: existing.seriesNumber,
            description = originalValue(contribution, "description") ?: existing.description
        )
        bookRepository.updateBookLocally(reverted)
    }

    private fun buildChanges(
        book: Book,
        newTitle: String,
        newAuthor: String,
        newNarrator: String,
        newSeries: String,
        newSeriesNumber: String,
        newDescription: String,
        newGenres: List<String>
    ): Map<String, FieldChange> = buildMap {
        // The new value is trimmed before comparing. Null book fields are compared as "", so for a
        // book with no author, an input of "  " gives no change, while "Ann" gives
        // FieldChange(null, "Ann").
        if (newTitle.trim() != book.title) {
            put("title", FieldChange(book.title, newTitle.trim()))
        }
        val origAuthor = book.author.orEmpty()
        if (newAuthor.trim() != origAuthor) {
            put("author", FieldChange(origAuthor.ifBlank { null }, newAuthor.trim().ifBlank { null }))
        }
        val origNarrator = book.narrator.orEmpty()
        if (newNarrator.trim() != origNarrator) {
            put("narrator", FieldChange(origNarrator.ifBlank { null }, newNarrator.trim().ifBlank { null }))
        }
        val origSeries = book.series.orEmpty()
        if (newSeries.trim() != origSeries) {
            put("series", FieldChange(origSeries.ifBlank { null }, newSeries.trim().ifBlank { null }))
        }
        val origSeriesNumber = book.seriesNumber.orEmpty()
        if (newSeriesNumber.trim() != origSeriesNumber) {
            put("seriesNumber", FieldChange(origSeriesNumber.ifBlank { null }, newSeriesNumber.trim().ifBlank { null }))
        }
        val origDescription = book.description.orEmpty()
        if (newDescription.trim() != origDescription) {
            put("description", FieldChange(origDescription.ifBlank { null }, newDescription.trim().ifBlank { null }))
        }
        // Genre: only the first item is compared
        val origGenre = book.genres.firstOrNull().orEmpty()
        // Only the first genre is compared, so going from ["Fantasy", "Horror"] to ["Fantasy"]
        // records no change.
        val newGenre = newGenres.firstOrNull().orEmpty()
        if (newGenre != origGenre) {
            put("genre", FieldChange(origGenre.ifBlank { null }, newGenre.ifBlank { null }))
        }
    }

    /**
     * Built from the current time in milliseconds plus a random number from 0 to 999999.
     */
    private fun generateId(): String =
        "contrib_${PlatformTime.currentTimeMillis()}_${(0..999999).random()}"

    /**
     * Null when the field was not changed, or when it was empty before the edit.
     */
    private fun originalValue(contribution: PendingContribution, field: String): String? =
        contribution.changes[field]?.originalValue

    companion object {
        private const val TAG = "PendingContributionsManager"
    }
}
