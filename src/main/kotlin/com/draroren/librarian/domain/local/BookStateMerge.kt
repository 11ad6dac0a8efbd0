/*
 * Combines two records of the same book into one, keeping the survivor's identity. Playback
 * progress comes from whichever record was played more recently, and collections are unioned. The
 * other fields either take the first non-null value or OR the two flags.
 */
package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus

object BookStateMerge {
    fun merge(survivor: Book, loser: Book): Book {
        // On a full tie, where the play times and positions are equal, the survivor is treated as
        // newer.
        val newer = if (loserIsNewer(survivor, loser)) loser else survivor

        val finished = survivor.isFinished || loser.isFinished
        val position = newer.positionMs
        val chapter = newer.currentChapterIndex
        // This is the later of the two play times. It is null only when both records are null.
        val lastPlayed = listOfNotNull(survivor.lastPlayedAt, loser.lastPlayedAt).maxOrNull()
        val speed = newer.playbackSpeed ?: survivor.playbackSpeed ?: loser.playbackSpeed

        // Status is recomputed rather than copied. For example, a record that is not finished and
        // is at position 0 becomes NotStarted.
        val status = statusFor(finished, newer.positionMs)

        // distinctBy keeps the first occurrence, so the survivor's entry wins when both records
        // share an id.
        val bookmarks = (survivor.bookmarks + loser.bookmarks).distinctBy { it.id }
        val notes = (survivor.notes + loser.notes).distinctBy { it.id }
        val characters = (survivor.characters + loser.characters).distinctBy { it.id }
        val history = (survivor.listeningHistory + loser.listeningHistory)
            .distinctBy { it.id }
            .sortedBy { it.timestamp }

        val userTags = (survivor.userTags + loser.userTags).distinct()

        val isQueued = survivor.isQueued || loser.isQueued
        val isWishlisted = survivor.isWishlisted || loser.isWishlisted
        val isRead = survivor.isRead || loser.isRead

        // These prefer the survivor's settings regardless of which record is newer.
        val eq = survivor.equalizerSettings ?: loser.equalizerSettings
        val voiceBoost = survivor.voiceBoost ?: loser.voiceBoost

        // Any field not passed to copy keeps the survivor's value.
        return survivor.copy(
            positionMs = position,
            isFinished = finished,
            currentChapterIndex = chapter,
            playbackSpeed = speed,
            equalizerSettings = eq,
            voiceBoost = voiceBoost,
            bookmarks = bookmarks,
            notes = notes,
            characters = characters,
            listeningHistory = history,
            lastPlayedAt = lastPlayed,
            status = status,
            isQueued = isQueued,
            isWishlisted = isWishlisted,
            isRead = isRead,
            userTags = userTags
        )
    }

    private fun loserIsNewer(survivor: Book, loser: Book): Boolean {
        // A missing play time counts as 0, so a record that has a play time is always newer than
        // one without.
        val survivorLast = survivor.lastPlayedAt ?: 0L
        val loserLast = loser.lastPlayedAt ?: 0L
        return loserLast > survivorLast || (loserLast == survivorLast && loser.positionMs > survivor.positionMs)
    }

    private fun statusFor(finished: Boolean, positionMs: Long): BookStatus = when {
        finished -> BookStatus.Finished
        positionMs > 0L -> BookStatus.Reading
        else -> BookStatus.NotStarted
    }
}
