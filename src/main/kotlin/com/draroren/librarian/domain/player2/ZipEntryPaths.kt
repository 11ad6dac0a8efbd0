/*
 * Checks ZIP entry names before extraction, and copies entry bytes while charging each chunk
 * against a shared size budget.
 */
package com.draroren.librarian.domain.player2

fun isSafeZipEntryName(name: String): Boolean {
    return when {
        name.isEmpty() -> false
        name.startsWith("/") -> false
        name.contains('\\') -> false
        name.contains('\u0000') -> false
        name.length >= 2 && name[1] == ':' -> false // Windows drive or device path
        // Only whole segments equal to .. are rejected, so a name like a..b/c passes.
        name.split('/').any { it == ".." } -> false
        else -> true
    }
}

fun requireSafeZipEntryName(name: String) {
    if (!isSafeZipEntryName(name)) throw UnsafeZipEntryException(name)
}

const val MAX_EXTRACTED_ZIP_BYTES: Long = 256L * 1024 * 1024

inline fun copyWithinBudget(budget: ZipExtractionBudget, buffer: ByteArray = ByteArray(16 * 1024), read: (ByteArray) -> Int, write: (ByteArray, Int) -> Unit) {
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        if (count == 0) continue
        // The budget is charged before writing, so a chunk that overflows it throws and is never
        // written.
        budget.consume(count.toLong())
        write(buffer, count)
    }
}
