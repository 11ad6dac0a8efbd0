/*
 * Classifies gallery login or registration failures: rejected details, rate limiting, or gallery
 * unavailable.
 */
package com.draroren.librarian.data.remote

enum class GalleryAuthProblem { UNAVAILABLE, INVALID_DETAILS, TOO_MANY_REQUESTS }
