/*
 * Sorts normalized authors by normalized name in descending order by swapping arguments, so any
 * null name comes last.
 */
package com.draroren.librarian.data.repository

class NormalizedAuthorNameDescending : Comparator<BookRepositoryImpl.NormalizedAuthor> {
    override fun compare(a: BookRepositoryImpl.NormalizedAuthor, b: BookRepositoryImpl.NormalizedAuthor): Int {
        return compareValues(b.normalizedName, a.normalizedName)
    }
}
