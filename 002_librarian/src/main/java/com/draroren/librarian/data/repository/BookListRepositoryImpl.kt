package com.draroren.librarian.data.repository

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Random UUID text; the opt-in is required while kotlin.uuid is experimental.
 */
@OptIn(ExperimentalUuidApi::class)
private fun newId(): String = Uuid.random().toString()
