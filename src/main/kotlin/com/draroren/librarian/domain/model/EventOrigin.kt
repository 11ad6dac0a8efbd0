/*
 * Two-valued tag that separates LOCAL events from REMOTE ones.
 */
package com.draroren.librarian.domain.model

enum class EventOrigin {
    LOCAL,
    REMOTE,
}
