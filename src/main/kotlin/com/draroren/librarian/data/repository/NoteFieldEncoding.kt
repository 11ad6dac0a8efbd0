package com.draroren.librarian.data.repository

/**
 * Serialise a List<String> to a JSON array string: ["a","b","c"]
 */
internal fun List<String>.toBulletJson(): String =
    "[" + joinToString(",") { "\"${it.replace("\\", "\\\\").replace("\"", "\\\"")}\"" } + "]"

/** Parse a JSON array string back to List<String>; null, blank or "[]" give an empty list. */
internal fun String?.fromBulletJson(): List<String> {
    if (isNullOrBlank() || this == "[]") return emptyList()
    // Elements are split on the "," separator written by toBulletJson, then quotes and backslashes
    // are unescaped; ["a","b"] gives a, b.
    return this
        .removePrefix("[")
        .removeSuffix("]")
        .split("\",\"")
        .map { it.trim().removePrefix("\"").removeSuffix("\"")
            .replace("\\\"", "\"").replace("\\\\", "\\") }
        .filter { it.isNotBlank() }
}

/**
 * Serialise a List<LinkedCharacter> to storage string.
 * Each character is encoded as:  characterId \t relationship \t notes
 * Multiple characters are separated by newline (\n).
 * Tab and newline in notes are escaped (\t → space, \n → \\n) to keep the
 * format unambiguous.
 */
internal fun List<com.draroren.librarian.domain.model.LinkedCharacter>.toLinkedJson(): String =
    joinToString("\n") { lc ->
        val rel   = lc.relationship.replace("\t", " ").replace("\n", " ")
        // Newlines in notes become a literal \n so each character stays on one line, while
        // relationship newlines flatten to a space and are not restored.
        val notes = lc.notes.replace("\t", " ").replace("\n", "\\n")
        "${lc.characterId}\t$rel\t$notes"
    }

/** Parse a storage string back to List<LinkedCharacter>; null or blank give an empty list. */
internal fun String?.fromLinkedJson(): List<com.draroren.librarian.domain.model.LinkedCharacter> {
    if (isNullOrBlank()) return emptyList()
    return this.split("\n").mapNotNull { entry ->
        when {
            entry.contains('\t') -> {
                // Limit 3 keeps the whole notes field intact.
                val parts = entry.split("\t", limit = 3)
                // Rows whose id is not an integer are dropped, and a missing relationship or notes
                // field becomes empty.
                val id    = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return@mapNotNull null
                val rel   = parts.getOrNull(1) ?: ""
                val notes = (parts.getOrNull(2) ?: "").replace("\\n", "\n")
                com.draroren.librarian.domain.model.LinkedCharacter(
                    characterId  = id,
                    relationship = rel,
                    notes        = notes,
                )
            }
            else -> {
                // Entries without a tab are read as "id~relationship" split at the first '~', or
                // as a bare id.
                val tilde = entry.indexOf('~')
                if (tilde < 0) {
                    val id = entry.trim().toIntOrNull() ?: return@mapNotNull null
                    com.draroren.librarian.domain.model.LinkedCharacter(characterId = id)
                } else {
                    val id  = entry.substring(0, tilde).trim().toIntOrNull() ?: return@mapNotNull null
                    val rel = entry.substring(tilde + 1)
                    com.draroren.librarian.domain.model.LinkedCharacter(
                        characterId  = id,
                        relationship = rel,
                    )
                }
            }
        }
    }
}
