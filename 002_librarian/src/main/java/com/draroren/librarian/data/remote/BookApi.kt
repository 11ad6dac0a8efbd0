package com.draroren.librarian.data.remote

import io.ktor.http.encodeURLPathPart

/**
 * Encodes each segment alone so slashes stay separators: "a b/c" becomes "a%20b/c".
 */
fun encodeDownloadPathSegments(path: String): String =
    path.split('/').joinToString("/") { it.encodeURLPathPart() }
