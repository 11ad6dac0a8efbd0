/*
 * Plays a generated 3-second M4B through AacPcmPlayer at 1.5× speed and checks that it reaches its
 * end with no error and a position near its decoded length.
 */
package com.draroren.librarian.desktop

import com.draroren.librarian.audio.AacPcmPlayer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class M4bPlaybackTest {
    @Test
    fun m4bDecodesThroughTheTimeStretchToTheEnd() {
        val m4b = writeM4b(File(createTempDirectory("aac").toFile(), "book.m4b"), 3000, listOf(0L to "Only"))
        val player = AacPcmPlayer(m4b)
        val ended = CountDownLatch(1)
        var error: String? = null
        player.setOnEndOfMedia { ended.countDown() }
        player.load(onReady = {}, onError = { error = it })
        // The speed is set after load and before play, so playback runs through the time stretch
        // from the start.
        player.setPlaybackSpeed(1.5f)

        player.play()

        // At 1.5× the 3-second file needs about 2 seconds; the 10-second limit catches a stall.
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        assertNull(error)
        // writeM4b makes 3000 × 44100 / 1000 / 1024 = 129 frames, and 129 × 1024 samples at 44.1
        // kHz last about 2995 ms, so the duration follows the frames written, not the 3000 ms
        // header.
        assertEquals(2995, player.durationMs)
        assertTrue(player.currentPosition > 2900, "position ${player.currentPosition}")
        player.dispose()
    }
}
