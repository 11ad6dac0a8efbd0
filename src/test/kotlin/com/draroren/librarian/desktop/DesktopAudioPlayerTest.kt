package com.draroren.librarian.desktop

import com.draroren.librarian.audio.DesktopAudioPlayer
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import java.io.File
import java.lang.reflect.Proxy
import javax.sound.sampled.AudioSystem
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DesktopAudioPlayerTest {
    /** An interface double whose every call returns [answer] for its name, or Unit. */
    private inline fun <reified T> double(crossinline answer: (String) -> Any? = { null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answer(method.name) ?: Unit
        } as T

    /** A book of two 800 ms WAV tones, loaded at [positionMs]. */
    private fun tones(positionMs: Long = 0L): Book {
        val dir = createTempDirectory("player").toFile()
        val files = listOf(writeWav(File(dir, "01.wav"), 800), writeWav(File(dir, "02.wav"), 800))
        return Book(
            id = 7,
            title = "Tones",
            contentPath = dir.path,
            positionMs = positionMs,
            audioFiles = files.mapIndexed { i, f -> AudioFileInfo(f.name, f.path, 800, f.length(), i + 1, "wav") },
        )
    }

    private fun newPlayer() = DesktopAudioPlayer(
        bookRepository = double<BookRepository> { if (it.startsWith("updateProgress")) Result.success(Unit) else null },
        playerStateManager = double<PlayerStateManager>(),
        settingsManager = double<SettingsManager> { if (it == "getSettings") MutableStateFlow(AppSettings()) else null },
    )

    @Test
    fun playsWavFilesInOrderAndReportsPosition() = runBlocking {
        val book = tones()
        val player = newPlayer()
        suspend fun until(what: (PlaybackInfo) -> Boolean) = withTimeout(10_000) { player.playbackInfo.first(what) }

        assertTrue(player.loadBook(book).isSuccess)
        assertEquals(listOf("01", "02"), player.getChapters().map { it.title })
        player.play()

        // The null sound device drains a clip faster than real time, so only the order is checked:
        // a position while playing, a position only the second file reaches, then the end.
        until { it.state == PlaybackState.PLAYING && it.currentPositionMs > 0 }
        until { it.state == PlaybackState.PLAYING && it.currentPositionMs > 800 }
        val end = until { it.state == PlaybackState.STOPPED }
        assertEquals(1600, end.totalBookPositionMs)
        assertEquals(1600, end.totalBookDurationMs)
        player.release()
    }

    @Test
    fun stoppingReportsTheBookWhereItStopped() = runBlocking {
        val player = newPlayer()
        // At 1 s (in the second file) when it stops, as when another book is loaded over it.
        player.loadBook(tones(positionMs = 1_000))

        player.stop()

        // This snapshot is what the event recorder writes the stop and the session's end from.
        val stopped = player.playbackInfo.value
        assertEquals(PlaybackState.STOPPED to 1_000L, stopped.state to stopped.totalBookPositionMs)
        player.release()
    }

    @Test
    fun skippingForwardBeforeTheLengthIsKnownMovesAhead() = runBlocking {
        // An M4B without a recorded length is measured only once it plays.
        val m4b = writeM4b(File(createTempDirectory("player").toFile(), "book.m4b"), 3000, listOf(0L to "Only"))
        val player = newPlayer()
        assertTrue(player.loadBook(Book(id = 9, title = "Unmeasured", contentPath = m4b.path)).isSuccess)

        player.skipForward(1_000)

        assertEquals(1_000, player.playbackInfo.value.currentPositionMs)
        player.release()
    }

    @Test
    fun quickSeeksAcrossFilesLeaveOneFilePlayingAndTheRightTotal() = runBlocking {
        val dir = createTempDirectory("player").toFile()
        val lengths = listOf(1000, 3000, 1000)
        val files = lengths.mapIndexed { i, ms -> writeWav(File(dir, "0${i + 1}.wav"), ms) }
        val book = Book(
            id = 8,
            title = "Three",
            contentPath = dir.path,
            audioFiles = files.mapIndexed { i, f -> AudioFileInfo(f.name, f.path, lengths[i].toLong(), f.length(), i + 1, "wav") },
        )
        val player = newPlayer()
        assertTrue(player.loadBook(book).isSuccess)

        // While the first file starts: a seek into the second file, then at once back into the first.
        player.play()
        player.seekTo(2000)
        player.seekTo(500)
        val end = withTimeout(10_000) { player.playbackInfo.first { it.state == PlaybackState.STOPPED } }
        assertEquals(5000, end.totalBookDurationMs)
        player.release()
        // Every clip the player opened is closed with it: none was left playing on its own.
        val openClips = AudioSystem.getMixerInfo().flatMap { AudioSystem.getMixer(it).sourceLines.filter { line -> line.isOpen } }
        assertEquals(emptyList(), openClips)
    }
}
