/*
 * Holds a nullable integer skin id, supplied by the server, for one gallery submission.
 */
package com.draroren.librarian.data.remote

data class GallerySubmission(
    val serverSkinId: Int?,
)
