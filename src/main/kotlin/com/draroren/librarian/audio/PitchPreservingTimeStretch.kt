/*
 * Time-stretches interleaved 16-bit PCM with the Sonic library, changing speed and shifting pitch
 * by semitones independently.
 */
package com.draroren.librarian.audio

import kotlin.math.pow
import sonic.Sonic

object PitchPreservingTimeStretch {
    fun process(
        samples: ShortArray,
        sampleRate: Int,
        channelCount: Int,
        speed: Float,
        pitchSemitones: Float = 0f,
    ): ShortArray {
        require(sampleRate > 0) { "Sample rate must be positive" }
        require(channelCount > 0) { "Channel count must be positive" }
        require(samples.size % channelCount == 0) { "Samples must contain complete audio frames" }
        require(speed > 0f) { "Playback speed must be positive" }
        // Identity settings skip Sonic but still return a copy of the input.
        if (speed == 1f && pitchSemitones == 0f) return samples.copyOf()

        val sonic = Sonic(sampleRate, channelCount)
        sonic.setSpeed(speed)
        // Semitones become a frequency ratio: +12 gives 2.0, -12 gives 0.5, and 0 gives 1.0.
        sonic.setPitch(2.0.pow(pitchSemitones / 12.0).toFloat())
        sonic.writeShortToStream(samples, samples.size / channelCount)
        // Flushing pushes out buffered samples so the final partial chunk reaches the output.
        sonic.flushStream()

        val output = ShortArray(sonic.samplesAvailable() * channelCount)
        val framesRead = sonic.readShortFromStream(output, output.size / channelCount)
        return output.copyOf(framesRead * channelCount)
    }
}
