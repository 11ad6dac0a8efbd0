/*
 * Orders authors by book count from smallest up, counting a missing count as zero.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthorDto

class AuthorBookCountAscending : Comparator<AuthorDto> {
    override fun compare(a : AuthorDto, b : AuthorDto) : Int {
        return compareValues(a.bookCount ?: 0, b.bookCount ?: 0)
    }
}
