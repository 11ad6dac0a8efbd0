package com.draroren.librarian.domain.download

/**
 * The phases of a download, shown as a "which step" readout against [FINALIZING_STEP_COUNT].
 *
 * * [FETCHING_METADATA] — resolving the manifest before any bytes move ("Step 0/3").
 * * [TRANSFERRING] — bytes moving from the backend (NOT a finalizing step; "Step 0/3").
 * * [VERIFYING] — Step 1/3.
 * * [SAVING_DETAILS] — Step 2/3.
 * * [ADDING_TO_LIBRARY] — Step 3/3.
 *
 * `step` is the numeric "Step i/N" value.
 */
enum class DownloadPhase(
    val step: Int,
) {
    FETCHING_METADATA(0),
    /**
     * Step 0 lies outside 1..FINALIZING_STEP_COUNT, so transfer reads "Step 0/3".
     */
    TRANSFERRING(0),
    VERIFYING(1),
    SAVING_DETAILS(2),
    /**
     * This step equals FINALIZING_STEP_COUNT; a new finalizing phase needs the count raised.
     */
    ADDING_TO_LIBRARY(3),
    ;

    companion object {
        /** "Step i/N" denominator — the number of finalizing steps. */
        const val FINALIZING_STEP_COUNT = 3
    }
}
