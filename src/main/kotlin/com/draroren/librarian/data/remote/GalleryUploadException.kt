/*
 * An IllegalStateException that tags a failed gallery upload with a problem category, plus
 * optional detail text and status code.
 */
package com.draroren.librarian.data.remote

class GalleryUploadException(
    val problem: GalleryUploadProblem,
    message: String,
    val detail: String? = null,
    val status: Int? = null,
) : IllegalStateException(message)
