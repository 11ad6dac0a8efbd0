/*
 * Stores manifest fingerprints in the SQLDelight database as one header row per book, holding the
 * revision and capture time, plus one row per file. load rebuilds a fingerprint from those rows,
 * and save rewrites them inside a single transaction.
 */
package com.draroren.librarian.domain.integrity

import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.util.PlatformTime

/** SQLDelight-backed [ManifestFingerprintStore]. */
class SqlManifestFingerprintStore(private val database: LibrarianDatabase) : ManifestFingerprintStore {
    override suspend fun load(bookId: Int): ManifestFingerprint? {
        // A missing header row means no fingerprint, so null is returned without reading any file
        // rows.
        val header = database.integrityQueries.selectManifestFingerprint(bookId.toLong()).executeAsOneOrNull()
            ?: return null
        // The list keeps whatever row order the query returns.
        val files = database.integrityQueries.selectManifestFingerprintFiles(bookId.toLong())
            .executeAsList()
            .map { ManifestFingerprintFile(it.filename, it.size, it.checksum) }
        return ManifestFingerprint(header.manifest_revision, files)
    }

    override suspend fun save(bookId: Int, fingerprint: ManifestFingerprint) {
        // The transaction makes the header write and the file-row replacement succeed or fail
        // together, so a failure mid-save never leaves a new revision paired with an old file
        // list.
        database.transaction {
            val id = bookId.toLong()
            // Write the header row via both insert and update, then replace the file rows.
            database.integrityQueries.insertManifestFingerprint(
                book_id = id,
                manifest_revision = fingerprint.revision,
                captured_at = PlatformTime.currentTimeMillis()
            )
            database.integrityQueries.updateManifestFingerprint(
                manifest_revision = fingerprint.revision,
                captured_at = PlatformTime.currentTimeMillis(),
                book_id = id
            )
            // The old rows are deleted before inserting, so files left out of the new fingerprint
            // do not remain. An empty file list leaves the book with no file rows.
            database.integrityQueries.deleteManifestFingerprintFiles(id)
            fingerprint.files.forEach { file ->
                database.integrityQueries.insertManifestFingerprintFile(
                    book_id = id,
                    filename = file.filename,
                    size = file.size,
                    checksum = file.checksum
                )
            }
        }
    }
}
