/*
 * Builds a small M4B with a chapter list through writeM4b and checks that the desktop extractors
 * read back its chapter titles, starts, durations and total length.
 */
package com.draroren.librarian.desktop

import com.draroren.librarian.audio.DesktopChapterExtractor
import com.draroren.librarian.metadata.DesktopAudioExtractor
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ChapterExtractorTest {
    @Test
    fun readsChaptersFromM4b() = runBlocking {
        val m4b = writeM4b(
            File(createTempDirectory("m4b").toFile(), "book.m4b"),
            durationMs = 6000,
            chapters = listOf(0L to "Opening", 2500L to "Middle", 4000L to "End"),
        )

        val chapters = DesktopChapterExtractor().extractEmbeddedChapters(m4b)

        assertEquals(listOf("Opening", "Middle", "End"), chapters.map { it.title })
        assertEquals(listOf(0L, 2500L, 4000L), chapters.map { it.startTimeMs })
        // Each duration runs to the next chapter's start, and the last one runs to the file's end:
        // 2500 − 0, 4000 − 2500 and 6000 − 4000.
        assertEquals(listOf(2500L, 1500L, 2000L), chapters.map { it.durationMs })
    }

    @Test
    fun readsTheDurationOfAnM4b() = runBlocking {
        val m4b = writeM4b(File(createTempDirectory("m4b").toFile(), "book.m4b"), durationMs = 6000, chapters = listOf(0L to "Opening"))

        // writeM4b records 6000 ms in the movie header, while its 258 frames of 1024 samples at
        // 44.1 kHz last about 5991 ms, so the exact 6000 is the recorded length; the timeout turns
        // a hang into a failure after 20 seconds.
        assertEquals(6000L, withTimeout(20_000) { DesktopAudioExtractor().extractDuration(m4b.path) })
    }
}
