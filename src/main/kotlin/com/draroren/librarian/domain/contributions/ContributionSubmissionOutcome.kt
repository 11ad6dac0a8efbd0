/*
 * Enumerates four possible results of submitting a contribution.
 */
package com.draroren.librarian.domain.contributions

enum class ContributionSubmissionOutcome {
    SUBMITTED,
    QUEUED_FOR_RETRY,
    LOCAL_ONLY,
    NO_CHANGES,
}
