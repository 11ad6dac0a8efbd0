/*
 * Serializable set of five contribution states, from LOCAL_ONLY to APPROVED or REJECTED.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class ContributionStatus {
    LOCAL_ONLY,
    PENDING_UPLOAD,
    SUBMITTED,
    APPROVED,
    REJECTED
}
