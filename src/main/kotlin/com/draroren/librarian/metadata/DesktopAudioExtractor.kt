/*
 * Reads facts about an audio file on the desktop: its length, its tags, its embedded chapters, and
 * whether its extension looks like a supported format. Each public method moves to the IO
 * dispatcher and never throws. Instead it returns an empty result (a zero-duration AudioMetadata,
 * an empty list, null or false) and logs the failure through Napier. Duration tries three sources
 * in turn. Metadata and the last duration source build a JavaFX MediaPlayer on the FX application
 * thread. Its ready callback, its error callback, a 5-second timeout or cancellation each try to
 * settle the suspended call, and a local completed flag turns the later ones into no-ops.
 */
package com.draroren.librarian.metadata

import com.draroren.librarian.audio.DesktopChapterExtractor
import com.draroren.librarian.domain.audio.M4BChapterParser
import com.draroren.librarian.domain.metadata.AudioMetadata
import com.draroren.librarian.domain.metadata.PlatformAudioExtractor
import com.draroren.librarian.domain.model.ChapterInfo
import io.github.aakira.napier.Napier
import java.io.File
import javax.sound.sampled.AudioSystem
import javafx.application.Platform
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Desktop (JVM) implementation of [PlatformAudioExtractor].
 *
 * Durations are read with Java Sound where it can open the file (WAV, AIFF, AU), otherwise via
 * JavaFX MediaPlayer, as is metadata; embedded chapters via [DesktopChapterExtractor].
 * Embedded cover extraction is not implemented.
 */
class DesktopAudioExtractor : PlatformAudioExtractor {

    /**
     * A single instance, reused by every extractChapters call.
     */
    private val chapterExtractor = DesktopChapterExtractor()

    /**
     * A missing file or any exception gives the same all-null AudioMetadata with durationMs 0.
     * Failures are logged at error level, where the other extract methods log at warning level.
     */
    override suspend fun extractMetadata(filePath: String): AudioMetadata = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                return@withContext AudioMetadata(
                    durationMs = 0L,
                    title = null,
                    artist = null,
                    album = null,
                    year = null,
                    narrator = null,
                    hasEmbeddedCover = false,
                    embeddedCoverBytes = null,
                    embeddedChaptersJson = null,
                    format = null
                )
            }

            // Metadata comes only from JavaFX, with no Java Sound or MP4 fallback. A file that
            // JavaFX rejects or never readies ends in the zero-duration result, after its error
            // callback or the 5-second timeout.
            extractMetadataUsingJavaFX(file)
        } catch (e: Exception) {
            Napier.e("Failed to extract metadata from $filePath", e, tag = "DesktopAudioExtractor")
            AudioMetadata(
                durationMs = 0L,
                title = null,
                artist = null,
                album = null,
                year = null,
                narrator = null,
                hasEmbeddedCover = false,
                embeddedCoverBytes = null,
                embeddedChaptersJson = null,
                format = null
            )
        }
    }

    /**
     * Returns an empty list when the file is missing, its extension is not in CHAPTER_CONTAINERS,
     * the extractor finds nothing, or anything throws. Each chapter's index is its 0-based
     * position in the returned list, and fileIndex is left null.
     */
    override suspend fun extractChapters(filePath: String): List<ChapterInfo> = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                Napier.w("File does not exist: $filePath", tag = "DesktopAudioExtractor")
                return@withContext emptyList()
            }

            // Only containers that can hold a chapter list are read; WAV, AIFF and the like have none.
            if (file.extension.lowercase() !in CHAPTER_CONTAINERS) return@withContext emptyList()

            // Use DesktopChapterExtractor to read the chapters embedded in the file
            val domainChapters = chapterExtractor.extractEmbeddedChapters(file)

            // Convert domain Chapter to ChapterInfo
            domainChapters.mapIndexed { index, chapter ->
                ChapterInfo(
                    index = index,
                    title = chapter.title,
                    startTimeMs = chapter.startTimeMs,
                    durationMs = chapter.durationMs,
                    fileIndex = null
                )
            }
        } catch (e: Exception) {
            Napier.w("Failed to extract chapters from $filePath", e, tag = "DesktopAudioExtractor")
            emptyList()
        }
    }

    /**
     * Each source answers null to pass the call to the next one, and the result is null only when
     * all three do. A WAV file with a known frame count stops at Java Sound. A format Java Sound
     * rejects falls through to a new M4BChapterParser, and only then to JavaFX.
     */
    override suspend fun extractDuration(filePath: String): Long? = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                Napier.w("File does not exist: $filePath", tag = "DesktopAudioExtractor")
                return@withContext null
            }

            // JavaFX does not open .m4b, so an MP4 file's own mvhd duration is read before it.
            extractDurationUsingJavaSound(file) ?: M4BChapterParser().extractDuration(filePath) ?: extractDurationUsingJavaFX(file)
        } catch (e: Exception) {
            Napier.w("Failed to extract duration from $filePath", e, tag = "DesktopAudioExtractor")
            null
        }
    }

    /**
     * Embedded cover art extraction is not supported on desktop; always returns null.
     */
    override suspend fun extractEmbeddedCover(filePath: String): ByteArray? = withContext(Dispatchers.IO) {
        null
    }

    /**
     * Check if file format is supported for metadata extraction.
     */
    override suspend fun isValidAudioFile(filePath: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            if (!file.exists()) return@withContext false

            // Only the lowercased extension is checked, so "Book.M4B" passes, the contents are
            // never inspected, and a name without a dot fails.
            val ext = file.extension.lowercase()
            val supported = setOf("mp3", "m4a", "m4b", "wav", "aiff", "au", "aac")
            ext in supported
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Frames divided by frame rate, as DesktopAudioPlayer.loadBook measures the current file; null
     * when Java Sound can't open the file or doesn't know its length.
     */
    private fun extractDurationUsingJavaSound(file: File): Long? = try {
        // use closes the stream on both paths. Example: 441,000 frames at 44,100 frames per second
        // gives 441000 * 1000.0 / 44100 = 10,000 ms. An unknown length (a negative frameLength) or
        // a zero frame rate gives null, and an unsupported format throws into the catch below.
        AudioSystem.getAudioInputStream(file).use { stream ->
            val frames = stream.frameLength
            val frameRate = stream.format.frameRate
            if (frames > 0 && frameRate > 0) (frames * 1000.0 / frameRate).toLong() else null
        }
    } catch (e: Exception) {
        null
    }

    private suspend fun extractDurationUsingJavaFX(file: File): Long? =
        suspendCancellableCoroutine { cont ->
            var completed = false
            // Declared outside runLater so the cancellation handler can reach the player, which
            // exists only once the FX-thread block has run; until then it is null.
            var mp: MediaPlayer? = null
            try {
                DesktopChapterExtractor.startFxToolkit()
                // Stops JavaFX from shutting its runtime down when its last window closes, which
                // would make later runLater calls fail.
                Platform.setImplicitExit(false)

                // Media and MediaPlayer are built on the FX application thread, and their
                // callbacks run there too. If the toolkit could not be started, runLater throws
                // IllegalStateException, and the outer catch resumes with null.
                Platform.runLater {
                    try {
                        val media = Media(file.toURI().toString())
                        val player = MediaPlayer(media)
                        mp = player
                        // Only the first outcome may resume the continuation, since resuming it
                        // twice is an error; every path sets completed before it resumes.
                        player.setOnReady {
                            if (completed) return@setOnReady
                            completed = true
                            try {
                                // A non-positive duration maps to null. The player is disposed
                                // before resuming, so no native player outlives the call.
                                val duration = media.duration.toMillis().toLong()
                                player.dispose()
                                cont.resume(if (duration > 0) duration else null)
                            } catch (e: Exception) {
                                player.dispose()
                                cont.resume(null)
                            }
                        }
                        player.setOnError {
                            if (!completed) {
                                completed = true
                                player.dispose()
                                cont.resume(null)
                            }
                        }
                        // Timeout: if player doesn't become ready within 5s
                        scheduleJavaFxTimeout(5_000) {
                            // Runs on the FX thread through runLater, the same thread as the ready
                            // and error callbacks, so completed is read there as well. The 5,000
                            // ms are counted from when this block runs, not from when the call
                            // started.
                            if (!completed) {
                                completed = true
                                player.dispose()
                                cont.resume(null)
                            }
                        }
                    } catch (e: Exception) {
                        // mp may still be null here if the Media or MediaPlayer constructor threw,
                        // hence the safe call.
                        if (!completed) {
                            completed = true
                            mp?.dispose()
                            cont.resume(null)
                        }
                    }
                }

                // Registered after the block is posted. Marking completed makes any later ready,
                // error or timeout callback return without resuming, and disposal is posted to the
                // FX thread because the player belongs to it.
                cont.invokeOnCancellation {
                    if (!completed) {
                        completed = true
                        Platform.runLater { mp?.dispose() }
                    }
                }
            } catch (e: Exception) {
                // Reached when starting the toolkit or posting to it throws, which yields null
                // like the other failure paths.
                cont.resume(null)
            }
        }

    /**
     * Follows the same ready, error, timeout and cancellation pattern as
     * extractDurationUsingJavaFX, but every failure resumes with the zero-duration AudioMetadata
     * instead of null.
     */
    private suspend fun extractMetadataUsingJavaFX(file: File): AudioMetadata =
        suspendCancellableCoroutine { cont ->
            var completed = false
            var mp: MediaPlayer? = null
            try {
                DesktopChapterExtractor.startFxToolkit()
                Platform.setImplicitExit(false)

                Platform.runLater {
                    try {
                        val media = Media(file.toURI().toString())
                        val player = MediaPlayer(media)
                        mp = player
                        player.setOnReady {
                            if (completed) return@setOnReady
                            completed = true
                            try {
                                val duration = media.duration.toMillis().toLong()
                                val md = media.metadata
                                // Tag values that are not Strings become null through as? rather
                                // than failing.
                                val title = md["title"] as? String
                                val artist = md["artist"] as? String
                                val album = md["album"] as? String
                                // Year accepts an Int tag or a numeric String, so "2019" becomes
                                // 2019, while "n.d." or a missing tag becomes null.
                                val year = (md["year"] as? Int)
                                    ?: (md["year"] as? String)?.toIntOrNull()
                                val hasChapters = media.markers.isNotEmpty()
                                player.dispose()
                                // Unlike the duration helper, durationMs is passed on as read with
                                // no positive check. narrator is always null, and hasEmbeddedCover
                                // only records that an "image" tag exists, while the bytes stay
                                // null. format keeps the extension's original case, for example
                                // "MP3".
                                cont.resume(AudioMetadata(
                                    durationMs = duration,
                                    title = title,
                                    artist = artist,
                                    album = album,
                                    year = year,
                                    narrator = null,
                                    hasEmbeddedCover = md["image"] != null,
                                    embeddedCoverBytes = null,
                                    embeddedChaptersJson = null,
                                    format = file.extension
                                ))
                            } catch (e: Exception) {
                                // Any failure while reading the duration or tags after readiness
                                // still disposes the player and resumes with the empty result.
                                player.dispose()
                                cont.resume(AudioMetadata(
                                    durationMs = 0L, title = null, artist = null, album = null,
                                    year = null, narrator = null, hasEmbeddedCover = false,
                                    embeddedCoverBytes = null, embeddedChaptersJson = null, format = null
                                ))
                            }
                        }
                        player.setOnError {
                            if (!completed) {
                                completed = true
                                player.dispose()
                                cont.resume(AudioMetadata(
                                    durationMs = 0L, title = null, artist = null, album = null,
                                    year = null, narrator = null, hasEmbeddedCover = false,
                                    embeddedCoverBytes = null, embeddedChaptersJson = null, format = null
                                ))
                            }
                        }
                        // Same 5-second guard as in the duration helper, resuming with the empty
                        // result if neither ready nor error has fired.
                        scheduleJavaFxTimeout(5_000) {
                            if (!completed) {
                                completed = true
                                player.dispose()
                                cont.resume(AudioMetadata(
                                    durationMs = 0L, title = null, artist = null, album = null,
                                    year = null, narrator = null, hasEmbeddedCover = false,
                                    embeddedCoverBytes = null, embeddedChaptersJson = null, format = null
                                ))
                            }
                        }
                    } catch (e: Exception) {
                        if (!completed) {
                            completed = true
                            mp?.dispose()
                            cont.resume(AudioMetadata(
                                durationMs = 0L, title = null, artist = null, album = null,
                                year = null, narrator = null, hasEmbeddedCover = false,
                                embeddedCoverBytes = null, embeddedChaptersJson = null, format = null
                            ))
                        }
                    }
                }

                cont.invokeOnCancellation {
                    if (!completed) {
                        completed = true
                        Platform.runLater { mp?.dispose() }
                    }
                }
            } catch (e: Exception) {
                // Toolkit start or runLater failure outside the FX thread resumes with the empty
                // result.
                cont.resume(AudioMetadata(
                    durationMs = 0L, title = null, artist = null, album = null,
                    year = null, narrator = null, hasEmbeddedCover = false,
                    embeddedCoverBytes = null, embeddedChaptersJson = null, format = null
                ))
            }
        }

    private fun scheduleJavaFxTimeout(timeoutMs: Long, onTimeout: () -> Unit) {
        // Each call gets its own scope that no caller's job owns. Nothing cancels it, so onTimeout
        // always runs after timeoutMs, even after the player finished, and the callers' completed
        // checks make that late run a no-op.
        val superJob = SupervisorJob()
        val immediateCtx = Dispatchers.Default + superJob
        val scope = CoroutineScope(immediateCtx)
        scope.launch {
            delay(timeoutMs)
            // The callback is handed to the FX thread so it touches the player and the completed
            // flag only there.
            Platform.runLater { onTimeout() }
        }
    }

    private companion object {
        /**
         * Compared against the lowercased extension, so "Book.MP4" matches.
         */
        val CHAPTER_CONTAINERS = setOf("m4b", "m4a", "mp4", "aac", "mp3")
    }
}
