/*
 * Sorts normalized authors by normalized name in ascending order; compareValues puts any null name
 * first.
 */
package com.draroren.librarian.data.repository

class NormalizedAuthorNameAscending : Comparator<BookRepositoryImpl.NormalizedAuthor> {
    override fun compare(a : BookRepositoryImpl.NormalizedAuthor, b : BookRepositoryImpl.NormalizedAuthor) : Int {
        return compareValues(a.normalizedName, b.normalizedName)
    }
}
