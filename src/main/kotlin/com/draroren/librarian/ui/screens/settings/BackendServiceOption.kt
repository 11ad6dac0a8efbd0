/*
 * Pairs a backend type with three keys for its name, tagline and capabilities text.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.BackendType

internal data class BackendServiceOption(
    val type: BackendType,
    val nameResKey: String,
    val taglineResKey: String,
    val capabilitiesResKey: String,
)
