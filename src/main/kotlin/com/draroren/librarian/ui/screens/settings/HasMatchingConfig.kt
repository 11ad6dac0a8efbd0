package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendType

/**
 * True if any config yields a non-blank matching token that differs from the
 * token held before the request.
 */
private fun hasMatchingConfig(
    configs: List<BackendConfig>,
    tokenBeforeRequest: String?,
    backendType: BackendType,
    expectedApiUrl: String,
    trimmedUrl: String,
): Boolean = configs.any { c ->
  val token = matchingToken(backendType, expectedApiUrl, trimmedUrl, c)
  // Null, blank or unchanged tokens never count, so a config still holding the pre-request token
  // is not a match.
  !token.isNullOrBlank() && token != tokenBeforeRequest
}
