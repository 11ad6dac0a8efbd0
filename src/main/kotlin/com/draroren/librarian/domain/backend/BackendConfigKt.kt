package com.draroren.librarian.domain.backend

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Uuid is experimental in Kotlin, so callers need this opt-in; each call yields a fresh random id.
 */
@OptIn(ExperimentalUuidApi::class)
internal fun newId(): String = Uuid.random().toString()
