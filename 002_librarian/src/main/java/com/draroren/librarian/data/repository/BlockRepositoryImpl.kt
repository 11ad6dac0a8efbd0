package com.draroren.librarian.data.repository

import kotlin.uuid.Uuid

/**
 * Random UUID string, so new ids need no counter or server round trip to stay distinct.
 */
private fun newId(): String = Uuid.random().toString()
