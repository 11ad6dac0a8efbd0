/*
 * Declares one lookup from optional local cover and library paths to a nullable path.
 */
package com.draroren.librarian.domain.cover

interface CoverImageResolver {
    fun resolveCoverPath(localCoverPath: String?, libraryPath: String?): String?
}
