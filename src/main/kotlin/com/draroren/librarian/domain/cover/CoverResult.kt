package com.draroren.librarian.domain.cover

/** Holds the downloaded cover image bytes along with the URL that served them, if any. */
data class CoverResult(val bytes: ByteArray, val sourceUrl: String?)
