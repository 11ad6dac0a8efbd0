package com.draroren.librarian.ui.screens.player.gallery

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lightweight in-memory cache of gallery image lists.
 * Each entry keeps a signature of names + sizes + last-modified times to detect changes.
 */
class GalleryCache(private val maxEntries: Int = 8) {
  private data class Entry(val signature: String, val images: List<GalleryImage>)

  private val entries = LinkedHashMap<String, Entry>()
  private val mutex = Mutex()

  fun signatureOf(candidates: List<GalleryImage>): String {
    return candidates.joinToString(separator = "|") {
      "${it.name}:${it.sizeBytes}:${it.lastModified}"
    }
  }

  suspend fun get(key: String, signature: String): List<GalleryImage>? {
    // A mismatched signature counts as a miss but keeps the entry until it is replaced or evicted.
    return mutex.withLock { entries[key]?.takeIf { it.signature == signature }?.images }
  }

  suspend fun put(key: String, signature: String, images: List<GalleryImage>) {
    mutex.withLock {
      // Overwriting an existing key keeps its first insertion position, so updating an entry does
      // not spare it from eviction.
      entries[key] = Entry(signature = signature, images = images)
      // Evict the oldest entries by insertion order.
      while (entries.size > maxEntries) {
        val firstKey = entries.keys.first()
        entries.remove(firstKey)
      }
    }
  }

  suspend fun invalidate(key: String) {
    mutex.withLock { entries.remove(key) }
  }
}
