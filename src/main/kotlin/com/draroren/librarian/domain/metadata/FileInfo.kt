/*
 * Immutable file record; this package's comparators order it by name alone.
 */
package com.draroren.librarian.domain.metadata

data class FileInfo(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val format: String,
    val lastModified: Long,
)
