/*
 * Feeds a 2-second 440 Hz tone through StreamingPitchPreservingTimeStretch at double speed and
 * checks that the output is about half as long, while its zero-crossing rate, and so its pitch,
 * stays within 5% of the input's.
 */
package com.draroren.librarian.desktop

import com.draroren.librarian.audio.StreamingPitchPreservingTimeStretch
import kotlin.test.Test
import kotlin.test.assertTrue

class TimeStretchTest {
    /** Zero crossings per second of the steady middle of the signal, i.e. twice its frequency. */
    private fun crossingsPerSecond(samples: ShortArray, rate: Int): Double {
        // Keeps the samples from a quarter to three quarters of the length.
        val middle = samples.copyOfRange(samples.size / 4, samples.size * 3 / 4)
        val crossings = (1 until middle.size).count { (middle[it - 1] < 0) != (middle[it] < 0) }
        // Crossings per sample times samples per second; a 440 Hz tone gives about 880.
        return crossings * rate.toDouble() / middle.size
    }

    @Test
    fun doubleSpeedHalvesLengthAndKeepsPitch() {
        val rate = 8000
        val input = sineSamples(frequencyHz = 440.0, durationMs = 2000, rate = rate)
        val stretch = StreamingPitchPreservingTimeStretch(rate, 1).apply { speed = 2f }

        // The flushed tail is appended so that the length check sees the whole output.
        val output = stretch.process(input) + stretch.flush()

        // 16,000 input samples must give between 7200 and 8800 output samples.
        assertTrue(output.size in (input.size * 45 / 100)..(input.size * 55 / 100), "length ${output.size}")
        val inputRate = crossingsPerSecond(input, rate)
        val outputRate = crossingsPerSecond(output, rate)
        assertTrue(kotlin.math.abs(outputRate - inputRate) < inputRate * 0.05, "$inputRate vs $outputRate")
    }
}
