package com.draroren.librarian.ui.screens.skineditor

/** Why a store submission attempt failed. */
enum class SubmissionFailure {
  SIGN_IN_REQUIRED,
  INVALID_SKIN,
  TOO_LARGE,
  RATE_LIMITED,
  UNAVAILABLE,
  TIMED_OUT,
  /**
   * Used for failures that match none of the other cases.
   */
  UNEXPECTED,
}
