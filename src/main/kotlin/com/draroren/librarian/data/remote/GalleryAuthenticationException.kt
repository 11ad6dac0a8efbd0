/*
 * Exception carrying the classified reason a gallery login or registration failed, for callers to
 * branch on.
 */
package com.draroren.librarian.data.remote

class GalleryAuthenticationException(
    val problem: GalleryAuthProblem,
    message: String,
) : IllegalStateException(message)
