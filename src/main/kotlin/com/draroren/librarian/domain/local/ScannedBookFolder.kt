package com.draroren.librarian.domain.local

/**
 * A book folder found during a local scan.
 *
 * [relativePath] is the path relative to the scanner's root.
 */
data class ScannedBookFolder(
    val relativePath: String,
    val path: String,
    val title: String,
    val author: String?,
    val series: String?,
    val seriesNumber: Int?,
)
