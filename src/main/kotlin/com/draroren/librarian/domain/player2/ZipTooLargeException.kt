/*
 * Reports an extraction that went past the byte limit, naming that limit.
 */
package com.draroren.librarian.domain.player2

class ZipTooLargeException(limitBytes: Long) : IllegalArgumentException("ZIP expands beyond $limitBytes bytes")
