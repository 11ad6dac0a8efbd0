/*
 * Holds a directory's name, path and last-modified time as one immutable value.
 */
package com.draroren.librarian.domain.metadata

data class DirectoryInfo(
    val name: String,
    val path: String,
    val lastModified: Long
)
