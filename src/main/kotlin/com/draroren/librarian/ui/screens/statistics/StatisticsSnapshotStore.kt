package com.draroren.librarian.ui.screens.statistics

import com.draroren.librarian.data.database.BookDatabase
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Keeps the statistics snapshot on disk so the Statistics screen can show the last saved values.
 * The snapshot is stored as one JSON string in the database preferences.
 */
class StatisticsSnapshotStore(
    private val database: BookDatabase
) {

    /**
     * Extra JSON fields are skipped, and null or unknown values for fields with defaults fall back
     * to those defaults, so small format changes still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // Unreadable snapshots and snapshots of another version are treated as missing.
    suspend fun load(): StatisticsSnapshot? = withContext(Dispatchers.Default) {
        // A missing key gives null with no log. A decode error is logged and also gives null.
        runCatching {
            database.getPreference(KEY)?.let { json.decodeFromString<StatisticsSnapshot>(it) }
        }.onFailure {
            Napier.w("Ignoring unreadable snapshot: ${it.message}", tag = "StatisticsSnapshot")
        }.getOrNull()?.takeIf { it.version == 1 }
    }

    suspend fun save(snapshot: StatisticsSnapshot) {
        withContext(Dispatchers.Default) {
            // A failed write is only logged, so callers never see an error.
            runCatching {
                database.setPreference(KEY, json.encodeToString(snapshot))
            }.onFailure {
                Napier.w("Could not save snapshot: ${it.message}", tag = "StatisticsSnapshot")
            }
        }
    }

    private companion object {
        const val KEY = "statistics_snapshot_v1"
    }
}
