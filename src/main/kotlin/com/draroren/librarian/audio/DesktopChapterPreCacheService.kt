/*
 * Scans book folders in the background and, for each one not yet handled, sums its audio files'
 * playable length through Java Sound, then writes a librarian.json holding the title and total
 * seconds. preCacheChaptersForBooks queues the work on an IO coroutine scope. A shared concurrent
 * set of content paths limits each folder to one attempt until clearProcessedBooks empties it.
 * Folders that already have the JSON file, hold no matching audio, or yield zero seconds are left
 * untouched.
 */
package com.draroren.librarian.audio

import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.metadata.LibrarianJsonWriter
import io.github.aakira.napier.Napier
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Desktop JVM [ChapterPreCacheService] — computes audio durations with the Java Sound [AudioSystem]
 * and writes `librarian.json` to the book's folder.
 */
class DesktopChapterPreCacheService : ChapterPreCacheService {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val processed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun preCacheChaptersForBooks(books: List<Book>) {
        scope.launch {
            for (book in books) {
                val contentPath = book.contentPath ?: continue
                // add returns false for a path already seen, so duplicates within or across calls
                // are skipped. The path stays marked even if caching fails or writes nothing.
                if (!processed.add(contentPath)) continue

                try {
                    cacheForBook(contentPath, book.title)
                } catch (e: Exception) {
                    Napier.w("Failed for ${book.title}: ${e.message}", tag = "DesktopChapterPreCache")
                }
            }
        }
    }

    override fun clearProcessedBooks() {
        processed.clear()
    }

    private fun cacheForBook(contentPath: String, title: String) {
        val dir = File(contentPath)
        if (!dir.isDirectory) return

        val jsonFile = File(dir, "librarian.json")
        if (jsonFile.exists()) return

        // Extensions are matched case-insensitively, so "MP3" counts.
        val audioFiles = dir.listFiles { f ->
            f.isFile && f.extension.lowercase() in AUDIO_EXTENSIONS
        }?.sortedBy { it.name }

        if (audioFiles.isNullOrEmpty()) return

        var totalDurationSec = 0
        for (file in audioFiles) {
            try {
                val stream: AudioInputStream = AudioSystem.getAudioInputStream(file)
                val fmt = stream.format
                val frames = stream.frameLength
                // frameLength is negative when the length is unknown, so such streams add nothing.
                if (frames > 0 && fmt.frameRate > 0) {
                    // Each file is truncated to whole seconds before adding, e.g. 100000 frames at
                    // 44100 fps adds 2.
                    totalDurationSec += (frames / fmt.frameRate).toInt()
                }
                stream.close()
            } catch (e: Exception) {
                // Skip unparseable files — graceful degradation
            }
        }

        if (totalDurationSec <= 0) return

        val metadata = SharedMetadataExtractor.ExtractedMetadata(
            title = title,
            duration = totalDurationSec,
            source = SharedMetadataExtractor.MetadataSource.AUDIO_TAGS,
        )

        // Merging onto null builds the content from the metadata alone.
        val newContent = LibrarianJsonWriter.merge(null, metadata)
        jsonFile.writeText(newContent)

        Napier.d("Wrote librarian.json for $title (${totalDurationSec}s)", tag = "DesktopChapterPreCache")
    }

    companion object {
        private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "m4b", "aac", "opus", "ogg", "flac", "wav")
    }
}
