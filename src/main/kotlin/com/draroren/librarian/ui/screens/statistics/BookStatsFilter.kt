/*
 * Names the three book stages: downloaded, started and finished.
 */
package com.draroren.librarian.ui.screens.statistics

enum class BookStatsFilter { DOWNLOADED, STARTED, FINISHED }
