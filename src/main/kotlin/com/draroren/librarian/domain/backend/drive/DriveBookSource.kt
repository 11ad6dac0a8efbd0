/*
 * Pairs a Drive remote path with whether it names a file or a folder.
 */
package com.draroren.librarian.domain.backend.drive

data class DriveBookSource(
    val kind: DriveBookSourceKind,
    val remotePath: String,
)
