/*
 * Defines a 300-millisecond search debounce delay, visible only within this file.
 */
package com.draroren.librarian.ui.screens.browse.series

private const val SEARCH_DEBOUNCE_MS = 300L
