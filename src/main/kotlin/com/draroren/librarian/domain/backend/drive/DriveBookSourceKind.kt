/*
 * Tells whether a Drive book source is one file or a folder.
 */
package com.draroren.librarian.domain.backend.drive

enum class DriveBookSourceKind {
    File,
    Folder,
}
