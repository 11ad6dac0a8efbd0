/*
 * Reads chapter lists out of audiobook files on the desktop. It first parses the chpl atom with
 * M4BChapterParser and uses the duration from extractDuration as the end. If that finds nothing,
 * it starts the JavaFX toolkit and loads the file into a short-lived MediaPlayer on the JavaFX
 * thread, turning the media's markers into chapters once the player is ready. A shared
 * hasCompleted flag, changed only by code posted to the JavaFX thread, lets just one of the ready,
 * error, timeout and failure paths resume the coroutine. generateApproximateChapters is a separate
 * fallback that cuts a duration into 15-minute chapters.
 */
package com.draroren.librarian.audio

import com.draroren.librarian.domain.audio.Chapter
import com.draroren.librarian.domain.audio.M4BChapterParser
import com.draroren.librarian.ui.util.getString
import io.github.aakira.napier.Napier
import java.io.File
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Desktop implementation of chapter extraction. The chapter list (chpl atom) of M4B/M4A files is
 * read directly; JavaFX MediaPlayer markers are the fallback for other files.
 */
class DesktopChapterExtractor {

    /**
     * Returns the chpl chapters when there are any; otherwise it suspends until the JavaFX path
     * resumes, and that path resumes with an empty list on each failure it catches.
     */
    suspend fun extractEmbeddedChapters(file: File): List<Chapter> {
        // JavaFX neither opens the .m4b extension nor exposes MP4 chapter atoms as markers, so
        // the chpl atom is read first; the last chapter ends at the mvhd duration.
        val parser = M4BChapterParser()
        // A null duration from extractDuration becomes 0. A non-empty list returns from the whole
        // function through the inline let, and an empty list falls through to JavaFX.
        parser.parseM4BFileDirectly(file.path, parser.extractDuration(file.path) ?: 0L)
            .takeIf { it.isNotEmpty() }
            ?.let { return it }
        // The block only posts work and registers a handler, then returns; the coroutine stays
        // suspended until one of the resume calls below runs.
        return suspendCancellableCoroutine { continuation ->
            try {
                Napier.d("Attempting to extract chapters from M4B file: ${file.name}", tag = "DesktopChapterExtractor")

                // The Boolean result is ignored, so a toolkit that failed to start shows up only
                // when runLater is called next.
                startFxToolkit()
                // Keep the JavaFX platform running after its last window closes
                Platform.setImplicitExit(false)

                // Use JavaFX to read metadata on JavaFX application thread
                Platform.runLater {
                    try {
                        val uri = file.toURI().toString()
                        // The Media constructor can throw for an unusable URI. It runs before the
                        // Runnable exists, so the outer catch handles it without touching
                        // hasCompleted.
                        val media = Media(uri)
                        // Kept outside the Runnable's try so that its catch can dispose a player
                        // that was created before a later step threw.
                        var tempPlayer: MediaPlayer? = null

                        // Flag to ensure the continuation is only completed once
                        var hasCompleted = false

                        // Groups player creation and handler registration under one catch. It is
                        // invoked directly on the JavaFX thread rather than posted again.
                        val runnable = Runnable {
                            if (hasCompleted) return@Runnable

                            try {
                                val player = MediaPlayer(media)
                                tempPlayer = player

                                // Fires once the media is loaded, when markers and duration can be
                                // read.
                                player.setOnReady {
                                    if (hasCompleted) return@setOnReady
                                    // Set before the list is built, so a later error or timeout
                                    // callback does nothing.
                                    hasCompleted = true

                                    try {
                                        val chapters = mutableListOf<Chapter>()
                                        val markers = media.markers

                                        if (markers.isEmpty()) {
                                            Napier.d("No chapter markers found in M4B file", tag = "DesktopChapterExtractor")
                                            player.dispose()
                                            continuation.resume(emptyList())
                                            return@setOnReady
                                        }

                                        Napier.i("Found ${markers.size} chapter markers", tag = "DesktopChapterExtractor")
                                        // Convert markers to chapters
                                        val sortedMarkers = markers.entries.sortedBy { it.value.toMillis() }
                                        // Used as the end of the last marker's chapter.
                                        val totalDuration = media.duration.toMillis().toLong()

                                        sortedMarkers.forEachIndexed { index, entry ->
                                            val title = entry.key
                                            val startTimeMs = entry.value.toMillis().toLong()
                                            // Markers at 0, 300000 and 900000 ms with a total of
                                            // 1200000 ms give durations of 300000, 600000 and
                                            // 300000 ms.
                                            val nextStartTimeMs = if (index + 1 < sortedMarkers.size) {
                                                sortedMarkers[index + 1].value.toMillis().toLong()
                                            } else {
                                                totalDuration
                                            }
                                            // Sorting keeps this non-negative between markers. Two
                                            // markers at the same time give a zero-length chapter.
                                            val durationMs = nextStartTimeMs - startTimeMs

                                            chapters.add(
                                                Chapter(
                                                    index = index,
                                                    title = title,
                                                    startTimeMs = startTimeMs,
                                                    durationMs = durationMs
                                                )
                                            )

                                            Napier.d(
                                                "Chapter ${index + 1}: $title at ${startTimeMs}ms, duration ${durationMs}ms",
                                                tag = "DesktopChapterExtractor"
                                            )
                                        }

                                        // The player is only needed for its metadata, so it is
                                        // released before the coroutine resumes.
                                        player.dispose()
                                        Napier.i("Extracted ${chapters.size} chapters from M4B metadata", tag = "DesktopChapterExtractor")

                                        continuation.resume(chapters)
                                    } catch (e: Exception) {
                                        player.dispose()
                                        Napier.w("Error during chapter extraction: ${e.message}", tag = "DesktopChapterExtractor")
                                        continuation.resume(emptyList())
                                    }
                                }

                                // Covers load failures reported asynchronously, such as an
                                // unsupported format, which throw nothing at creation.
                                player.setOnError {
                                    if (!hasCompleted) {
                                        hasCompleted = true

                                        // The error is read before dispose so that it can still be
                                        // logged.
                                        val error = player.error
                                        player.dispose()
                                        Napier.w("JavaFX MediaPlayer error: ${error?.message}", tag = "DesktopChapterExtractor")
                                        continuation.resume(emptyList())
                                    }
                                }

                                // Set a timeout - if setOnReady or setOnError don't fire in 10 seconds, give up
                                scheduleJavaFxTimeout(10000L) {
                                    // This callback still runs after a successful read, and the
                                    // flag turns it into a no-op.
                                    if (!hasCompleted) {
                                        hasCompleted = true
                                        player.dispose()
                                        Napier.w("Chapter extraction timed out", tag = "DesktopChapterExtractor")
                                        continuation.resume(emptyList())
                                    }
                                }
                            } catch (e: Exception) {
                                // Reached when the MediaPlayer constructor or a handler
                                // registration throws synchronously.
                                if (!hasCompleted) {
                                    hasCompleted = true
                                    tempPlayer?.dispose()
                                    Napier.w("Failed to create MediaPlayer: ${e.message}", tag = "DesktopChapterExtractor")
                                    continuation.resume(emptyList())
                                }
                            }
                        }
                        // Runs synchronously, so hasCompleted is still false on entry.
                        runnable.run()
                    } catch (e: Exception) {
                        Napier.w("Failed on JavaFX thread: ${e.message}", tag = "DesktopChapterExtractor")
                        // This catch does not set hasCompleted, because the Runnable has not run
                        // when it is reached.
                        continuation.resume(emptyList())
                    }
                }

                // Cancellation only logs. Handlers still pending keep running, and their resume on
                // the cancelled continuation is dropped.
                continuation.invokeOnCancellation {
                    Napier.d("Chapter extraction cancelled", tag = "DesktopChapterExtractor")
                }

            } catch (e: Exception) {
                // Reached if scheduling on the JavaFX thread fails, for example when the JavaFX
                // toolkit could not be started.
                Napier.w("Failed to start embedded chapter extraction: ${e.message}", tag = "DesktopChapterExtractor")
                // This resume runs on the calling thread, because the block failed before anything
                // was posted.
                continuation.resume(emptyList())
            }
        }
    }

    /**
     * Runs [onTimeout] on the JavaFX application thread after [timeoutMs] milliseconds.
     */
    private fun scheduleJavaFxTimeout(timeoutMs: Long, onTimeout: () -> Unit) {
        // Each call makes its own scope, not tied to the caller's job, so the delay runs to the
        // end even if extraction is cancelled.
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            delay(timeoutMs)
            // Moving back to the JavaFX thread means onTimeout reads and writes hasCompleted on
            // the same thread as the player callbacks.
            Platform.runLater { onTimeout() }
        }
    }

    companion object {
        /**
         * By default, lazy is synchronized, so concurrent first calls build the JFXPanel once. The
         * Result caches a failure as well, so a failed start is not retried.
         */
        private val fxToolkit by lazy {
            // JFXPanel initialization starts the JavaFX toolkit, as in JavaFXMediaPlayer.
            runCatching { JFXPanel() }.onFailure {
                Napier.w("Failed to start the JavaFX toolkit: ${it.message}", tag = "DesktopChapterExtractor")
            }
        }

        /** Starts the JavaFX toolkit once, before the first work is posted to its thread. */
        fun startFxToolkit(): Boolean = fxToolkit.isSuccess
    }

    /**
     * Generate approximate chapters based on duration as fallback
     */
    fun generateApproximateChapters(durationMs: Long): List<Chapter> {
        // A non-positive duration still yields one zero-length chapter, so callers never get an
        // empty list.
        if (durationMs <= 0) {
            return listOf(
                Chapter(
                    index = 0,
                    title = getString("desktop_chapter_one"),
                    startTimeMs = 0,
                    durationMs = 0
                )
            )
        }

        val chapterDurationMs = 15 * 60 * 1000L // 15 minutes
        // Division rounded up, floored at one. 10 minutes gives 1 chapter, whose end is clamped to 10
        // minutes by minOf. 45 minutes gives 3 chapters of 15 minutes.
        val chapterCount = ((durationMs + chapterDurationMs - 1) / chapterDurationMs).toInt().coerceAtLeast(1)

        // Logs the count before the list is built.
        Napier.i("Generating $chapterCount approximate chapters for ${durationMs}ms duration", tag = "DesktopChapterExtractor")

        // For example, 1200000 ms gives 2 chapters: 0 to 900000 ms, and 900000 to 1200000 ms
        // (300000 ms).
        return (0 until chapterCount).map { index ->
            val startTime = index * chapterDurationMs
            // Clamping to durationMs shortens only the last chapter. The earlier ones are a full
            // 15 minutes.
            val endTime = minOf((index + 1) * chapterDurationMs, durationMs)

            // The index starts at 0 while the title number starts at 1.
            Chapter(
                index = index,
                title = getString("desktop_chapter_numbered_fmt", index + 1),
                startTimeMs = startTime,
                durationMs = endTime - startTime
            )
        }
    }
}
