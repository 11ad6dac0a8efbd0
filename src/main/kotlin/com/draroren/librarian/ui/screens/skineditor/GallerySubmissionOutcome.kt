/*
 * Sets the gallery submission time limit, 180,000 ms or three minutes, and turns a submission
 * error into a SubmissionFailure by exception type: timeouts, missing sign-in and upload errors
 * each get their own outcome, and upload errors are split further by their problem code.
 */
package com.draroren.librarian.ui.screens.skineditor

import com.draroren.librarian.data.remote.GallerySignInRequiredException
import com.draroren.librarian.data.remote.GalleryUploadException
import com.draroren.librarian.data.remote.GalleryUploadProblem

import kotlinx.coroutines.TimeoutCancellationException

/** Time limit for a gallery submission, in milliseconds. */
const val GALLERY_SUBMIT_TIMEOUT_MS = 180_000L

/**
 * Maps a submission failure to the customer-facing [SubmissionFailure].
 * Anything unrecognised becomes [SubmissionFailure.UNEXPECTED].
 */
fun classifySubmissionFailure(error: Throwable): SubmissionFailure = when (error) {
    is TimeoutCancellationException -> SubmissionFailure.TIMED_OUT
    is GallerySignInRequiredException -> SubmissionFailure.SIGN_IN_REQUIRED
    is GalleryUploadException -> when (error.problem) {
        GalleryUploadProblem.INVALID_SKIN -> SubmissionFailure.INVALID_SKIN
        GalleryUploadProblem.TOO_LARGE -> SubmissionFailure.TOO_LARGE
        // Any other upload problem reaches the else branch and is reported as UNAVAILABLE, not
        // UNEXPECTED.
        GalleryUploadProblem.TOO_MANY_REQUESTS -> SubmissionFailure.RATE_LIMITED
        else -> SubmissionFailure.UNAVAILABLE
    }
    else -> SubmissionFailure.UNEXPECTED
}
