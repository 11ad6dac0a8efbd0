/*
 * Holds one rule's field, match mode and value as plain strings.
 */
package com.draroren.librarian.ui.screens.player

private data class RuleForm(
    val field: String,
    val matchMode: String,
    val value: String,
)
