/*
 * Two matching modes: matching a single book, or matching a batch.
 */
package com.draroren.librarian.ui.screens.library.matching

sealed class MatchMode {
    object Single : MatchMode()

    object Batch : MatchMode()
}
