/*
 * Lists the outcomes an integrity check can assign to one file.
 */
package com.draroren.librarian.domain.integrity

enum class IntegrityFileDisposition {
    UNCHANGED,
    LEGACY_UNVERIFIED,
    MISSING,
    UPDATED,
}
