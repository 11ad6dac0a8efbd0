package com.draroren.librarian.domain.cover

import java.io.File

/**
 * Desktop [CoverImageResolver]: a stored cover path is used as is when absolute, otherwise it is
 * taken relative to the library folder. Only a file that exists is returned, so the caller can
 * fall back to the remote cover.
 */
class DesktopCoverImageResolver : CoverImageResolver {
    override fun resolveCoverPath(localCoverPath: String?, libraryPath: String?): String? {
        val path = localCoverPath?.trim()?.removePrefix("file://")?.takeIf { it.isNotEmpty() } ?: return null
        val file = File(path).takeIf { it.isAbsolute } ?: libraryPath?.let { File(it, path) } ?: return null
        return file.takeIf { it.isFile }?.absolutePath
    }
}
