/*
 * Serializable request body that maps each string key to a FieldChangeDto for a contribution
 * submission.
 */
package com.draroren.librarian.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SubmitContributionRequest(
    val changes: Map<String, FieldChangeDto>,
)
