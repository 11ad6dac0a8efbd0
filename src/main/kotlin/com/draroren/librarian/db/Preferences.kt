/*
 * Holds one preference as a string key paired with a string value.
 */
package com.draroren.librarian.db

data class Preferences(
    val key: String,
    val value_: String
)
