package com.draroren.librarian.domain.model

/** Finished flag, finished status, or at least 99% progress. */
val Book.hasFinishedListening: Boolean
    get() = isFinished || status == BookStatus.Finished || progressPercentage >= 99f
