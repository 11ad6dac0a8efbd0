/*
 * Models the states an integrity sync can report: Idle, progress counts while verifying or
 * repairing, and the end states Complete, Failed and Cancelled.
 */
package com.draroren.librarian.domain.integrity

sealed interface IntegritySyncState {
    data object Idle : IntegritySyncState
    data class Verifying(val checkedFiles: Int, val totalFiles: Int) : IntegritySyncState
    data class Repairing(
        val repairedFiles: Int,
        val totalFiles: Int,
        val file: String,
    ) : IntegritySyncState
    data class Complete(
        val checkedFiles: Int,
        val updatedFiles: Int,
        val repairedFiles: Int,
    ) : IntegritySyncState
    data class Failed(val message: String) : IntegritySyncState
    data object Cancelled : IntegritySyncState
}
