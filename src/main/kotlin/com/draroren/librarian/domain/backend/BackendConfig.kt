package com.draroren.librarian.domain.backend

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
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

/**
 * Uuid is experimental in Kotlin, so callers need this opt-in; each call yields a fresh random id.
 */
@OptIn(ExperimentalUuidApi::class)
internal fun newId(): String = Uuid.random().toString()
