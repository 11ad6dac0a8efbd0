/*
 * Note kinds mapped to and from integer codes.
 */
package com.draroren.librarian.domain.model

// ── Note Types ──────────────────────────────────────────────────────────────
enum class NoteType {
    TEXT, FILE_LINK, DESCRIPTION;
    companion object {
        /**
         * Unknown codes, such as 5, fall back to TEXT.
         */
        fun fromInt(value: Long): NoteType = when (value) { 1L -> FILE_LINK; 2L -> DESCRIPTION; else -> TEXT }
    }
    fun toInt(): Int = when (this) { TEXT -> 0; FILE_LINK -> 1; DESCRIPTION -> 2 }
}
