package com.draroren.librarian.domain.backend

import kotlinx.serialization.Serializable

/**
 * User-facing configuration for a single backend entry.
 */
@Serializable
sealed class BackendConfig {
    /**
     * Defaults to a random UUID string from newId() when not given.
     */
    abstract val id: String
    abstract val type: BackendType
    abstract val displayName: String
    /** Whether this is the primary backend. */
    abstract val isPrimary: Boolean

    /**
     * Returns a copy of this config with its [id] replaced.
     */
    abstract fun copyWithId(id: String): BackendConfig
}
