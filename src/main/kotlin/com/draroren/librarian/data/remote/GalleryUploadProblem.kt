/*
 * Lists the five failure categories that a GalleryUploadException carries in its problem field.
 */
package com.draroren.librarian.data.remote

enum class GalleryUploadProblem {
    UNAVAILABLE,
    INVALID_SKIN,
    TOO_LARGE,
    TOO_MANY_REQUESTS,
    PREPARATION,
}
