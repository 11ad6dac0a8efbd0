/*
 * Orders authors by book count, largest first, by swapping the arguments; missing counts count as
 * zero.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthorDto

class AuthorBookCountDescending : Comparator<AuthorDto> {
    override fun compare(a: AuthorDto, b: AuthorDto): Int {
        return compareValues(b.bookCount ?: 0, a.bookCount ?: 0)
    }
}
