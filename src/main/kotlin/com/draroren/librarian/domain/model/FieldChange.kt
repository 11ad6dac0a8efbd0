/*
 * Holds a field's original and new string values, either possibly null.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode both values.
 */
@Serializable
data class FieldChange(
    val originalValue: String?,
    val newValue: String?,
)
