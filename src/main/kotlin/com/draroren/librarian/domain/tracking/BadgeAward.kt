/*
 * Holds a single Badge in a data class, giving value equality, hashing and copy.
 */
package com.draroren.librarian.domain.tracking

import com.draroren.librarian.domain.model.Badge

data class BadgeAward(
    val badge: Badge
)
