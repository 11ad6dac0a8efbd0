/*
 * Routes Drive download names and parent/child paths through the download manifest helpers, so
 * both follow the same naming rules.
 */
package com.draroren.librarian.domain.backend.drive

import com.draroren.librarian.domain.download.safeManifestFilename
import com.draroren.librarian.domain.download.safeManifestRelativePath

fun safeDriveDownloadFilename(name: String): String = safeManifestFilename(name)

fun safeDriveDownloadPath(
    parent: String,
    child: String,
): String = safeManifestRelativePath(parent, child)
