/*
 * Pairs a required primary label with an optional secondary one.
 */
package com.draroren.librarian.ui.screens.timeline

private data class BarLabel(val primary: String, val secondary: String? = null)
