/*
 * Changes the speed and pitch of interleaved 16-bit PCM independently through one Sonic stream.
 * Callers set speed and pitchSemitones, push whole frames through process, and call flush at end
 * of stream to drain buffered audio. One lock serializes all of these calls.
 */
package com.draroren.librarian.audio

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.pow
import sonic.Sonic

class StreamingPitchPreservingTimeStretch(sampleRate: Int, channelCount: Int) {
    private val sonic = Sonic(sampleRate, channelCount)
    private val channels = channelCount
    private val lock = ReentrantLock()

    var speed: Float = 1f
        set(value) {
            require(value > 0f) { "Playback speed must be positive" }
            lock.withLock {
                sonic.speed = value
                field = value
            }
        }

    var pitchSemitones: Float = 0f
        set(value) {
            lock.withLock {
                // Semitones become a frequency ratio, as in semitonesToPitchMultiplier: +12
                // doubles the pitch.
                sonic.pitch = 2.0.pow((value / 12.0)).toFloat()
                field = value
            }
        }

    fun process(samples: ShortArray): ShortArray {
        require(samples.size % channels == 0) { "Samples must contain complete audio frames" }
        return lock.withLock {
            sonic.writeShortToStream(samples, samples.size / channels)
            readAvailable()
        }
    }

    fun flush(): ShortArray = lock.withLock {
        sonic.flushStream()
        readAvailable()
    }

    /**
     * Sizes the buffer as available frames times channels, then trims it to the frames actually
     * read. The result can be empty or shorter than process's input while Sonic holds audio back.
     */
    private fun readAvailable(): ShortArray {
        val output = ShortArray(sonic.samplesAvailable() * channels)
        val framesRead = sonic.readShortFromStream(output, output.size / channels)
        return output.copyOf(framesRead * channels)
    }
}
