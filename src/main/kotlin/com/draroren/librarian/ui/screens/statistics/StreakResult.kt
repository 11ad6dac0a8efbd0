/*
 * Holds current and longest streak lengths, and the longest's end date.
 */
package com.draroren.librarian.ui.screens.statistics

internal data class StreakResult(val current: Int, val longest: Int, val longestEndDate: String?)
