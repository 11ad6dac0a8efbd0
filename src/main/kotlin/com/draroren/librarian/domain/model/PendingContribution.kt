package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * A pending or previously-submitted content contribution.
 *
 * @property id Contribution id.
 * @property bookId Local book id.
 * @property bookApiId Online catalog book id, if known.
 * @property bookTitle Title of the book.
 * @property contentPath Path of the file to upload, or null if none.
 * @property status Current state of the contribution.
 */
@Serializable
data class PendingContribution(
    val id: String,
    val bookId: Int,
    val bookApiId: Int? = null,
    val bookTitle: String,
    val contentPath: String? = null,
    val changes: Map<String, FieldChange>,
    val createdAt: Long,
    val status: ContributionStatus = ContributionStatus.PENDING_UPLOAD,
    val serverId: Long? = null,
    val reviewerNotes: String? = null,
)
