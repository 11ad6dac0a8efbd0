package com.draroren.librarian.audio

import io.github.aakira.napier.Napier

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine

import kotlin.concurrent.withLock
import kotlin.math.log10

import org.jcodec.codecs.aac.AACDecoder
import org.jcodec.codecs.aac.AACUtils
import org.jcodec.common.SeekableDemuxerTrack
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.Packet
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer

/**
 * Plays the first seekable audio track of an MP4 file by decoding AAC to 16-bit little-endian PCM,
 * passing it through a time stretcher, and writing it to a Java Sound line from one background
 * thread. Call load before play.
 */
class AacPcmPlayer(
    private val file: File,
) {

    /**
     * Initializes the audio player by opening the MP4 container, extracting the AAC decoder
     * configuration (CSD), and preparing the Java Sound [SourceDataLine] for playback.
     */
    fun load(
        onReady: () -> Unit,
        onError: (String) -> Unit,
    ) {
        try {
            // Demux the container to access the audio track.
            val channel = NIOUtils.readableChannel(file)
            val openedDemuxer = try {
                MP4Demuxer.createMP4Demuxer(channel)
            } catch (error: Exception) {
                channel.close()
                throw error
            }
            // Stored now so close() releases the demuxer and its channel if a later check fails.
            demuxer = openedDemuxer

            // We assume the audio track is the seekable track we want.
            val openedTrack = openedDemuxer.audioTracks.firstOrNull() as? SeekableDemuxerTrack
                ?: throw IllegalStateException("No seekable audio track found")

            val meta = openedTrack.meta
            // CSD (Codec Specific Data) is crucial for AAC decoding. It defines profile, 
            // sample rate, and channel configuration. The demuxer's track meta leaves it unset, so
            // it is read from the track's esds box.
            val csd = (meta.codecPrivate ?: (openedTrack as? AbstractMP4DemuxerTrack)
                ?.sampleEntries?.firstOrNull()?.let { AACUtils.getCodecPrivate(it) })?.duplicate()
                ?: throw IllegalStateException("AAC decoder configuration is missing")
            val codecMeta = meta.audioCodecMeta
            val jcodecFormat = codecMeta?.format

            if (jcodecFormat == null) {
                throw IllegalStateException("AAC audio format is missing")
            }

            // Only 16-bit output is accepted because decoded bytes are read as shorts and written
            // two bytes per sample.
            if (jcodecFormat.sampleSizeInBits != PCM_SAMPLE_SIZE_BITS) {
                throw IllegalArgumentException(
                    "Only $PCM_SAMPLE_SIZE_BITS-bit AAC PCM output is supported",
                )
            }

            demuxer = openedDemuxer
            track = openedTrack
            decoder = AACDecoder(csd)
            audioFormat = AudioFormat(
                /* sampleRate = */
                jcodecFormat.sampleRate.toFloat(),
                /* sampleSizeInBits = */
                PCM_SAMPLE_SIZE_BITS,
                /* channels = */
                jcodecFormat.channels,
                /* signed = */
                true,
                /* bigEndian = */
                false,
            )
            timeStretch = StreamingPitchPreservingTimeStretch(
                /* sampleRate = */
                jcodecFormat.sampleRate,
                /* channels = */
                jcodecFormat.channels,
            ).apply {
                // Speed and pitch set before load are stored in fields and applied here, since the
                // setters only store them while no stretcher exists.
                speed = playbackSpeed
                pitchSemitones = this@AacPcmPlayer.pitchSemitones
            };
            // Get the system audio output line. 
            sourceDataLine = AudioSystem.getSourceDataLine(audioFormat)?.apply {
                open(audioFormat)
            };
            onReady()
        } catch (error: Exception) {
            // Ensure resources are released if initialization fails.
            close()
            onError(error.message ?: "Unable to initialize AAC playback")
        }
    }

    /**
     * Resumes audio playback. Thread-safe.
     * Wakes up the background [outputThread] if it was paused.
     */
    fun play() {
        // The output thread starts only when none is running; later calls clear the flags, restart
        // the line and wake a waiting thread.
        lock.withLock {
            isPaused = false
            isStopped = false
            sourceDataLine?.start()
            if (outputThread == null) {
                outputThread = Thread({ streamAudio() }, "librarian-aac-player").also { thread ->
                    thread.start()
                }
            }
            playbackChanged.signalAll()
        }
    }

    /** Suspends audio output by stopping the data line. */
    fun pause() {
        lock.withLock {
            isPaused = true
            // The output thread sees the pause only at its next loop check, so the packet in
            // progress is still decoded and written.
            sourceDataLine?.stop()
        }
    }

    /** Stops playback completely and signals the background thread to exit. */
    fun stop() {
        lock.withLock {
            // The line is not stopped here; the output thread sees the flag at its next check,
            // skips the end-of-media callback, and drains and stops the line in its finally block.
            isStopped = true
            isPaused = false
            playbackChanged.signalAll()
        }
    }

    /**
     * Requests a seek to the specified position.
     * The actual seek operation is handled by the background thread to avoid blocking the caller.
     *
     * @param positionMs The target playback position in milliseconds.
     */
    fun seekTo(positionMs: Long) {
        // Before load the duration is 0, so every seek is clamped to 0. A newer request overwrites
        // an older one that has not been applied yet.
        val boundedPositionMs = positionMs.coerceIn(0L, durationMs)
        pendingSeekMs.set(boundedPositionMs)
        // Waking a paused thread does not apply the seek, because waitForPlayback keeps waiting
        // while paused; the seek is applied after the next play.
        lock.withLock { playbackChanged.signalAll() }
    }

    /**
     * Adjusts the volume of the audio line.
     * Converts linear amplitude (0.0 to 1.0+) to decibels (dB).
     */
    fun setVolume(volume: Float) {
        val line = sourceDataLine ?: return
        val gainControl = line.getControl(FloatControl.Type.MASTER_GAIN) as? FloatControl
            ?: return
        // Example: 0.5 gives about -6.02 dB and 4 gives about +12.04 dB before clamping to the
        // control's range. Zero maps to the minimum because log10(0) is negative infinity.
        val boundedVolume = volume.coerceIn(0f, MAX_VOLUME)
        val gainDb = if (boundedVolume == 0f) {
            gainControl.minimum
        } else {
            20f * log10(boundedVolume)
        }
        gainControl.value = gainDb.coerceIn(gainControl.minimum, gainControl.maximum)
    }

    /**
     * Sets the playback speed.
     * This affects the [StreamingPitchPreservingTimeStretch] processor.
     */
    fun setPlaybackSpeed(speed: Float) {
        // Stored so a stretcher rebuilt by load or by a seek keeps the current speed.
        lock.withLock {
            playbackSpeed = speed
            timeStretch?.speed = speed
        }
    }

    /**
     * Sets the pitch shift in semitones.
     * This affects the [StreamingPitchPreservingTimeStretch] processor.
     */
    fun setPitch(semitones: Float) {
        lock.withLock {
            pitchSemitones = semitones
            timeStretch?.pitchSemitones = semitones
        }
    }

    fun setOnEndOfMedia(callback: () -> Unit) {
        onEndOfMedia = callback
    }

    /**
     * totalDuration is in seconds, so 3.5 becomes 3500 ms; it is 0 before load and after close.
     */
    val durationMs: Long
        get() {
            val seekableDuration = track?.meta?.totalDuration ?: 0.0
            return (seekableDuration * 1000).toLong()
        }

    val currentPosition: Long
        get() = currentPositionMs.get()

    fun isPlaying(): Boolean {
        return sourceDataLine?.isRunning == true && !isPaused
    }

    /**
     * Releases all resources associated with the player.
     */
    fun dispose() {
        stop()
        // Waits at most one second, then closes resources even if the thread is still running.
        outputThread?.join(THREAD_JOIN_TIMEOUT_MS)
        close()
    }

    /**
     * Main playback loop running on a dedicated background thread.
     *
     * 1. Waits if paused.
     * 2. Checks for pending seek requests.
     * 3. Reads the next AAC [Packet] from the container.
     * 4. Decodes the packet to raw PCM (16-bit integers).
     * 5. Passes PCM through [StreamingPitchPreservingTimeStretch] (optional).
     * 6. Writes processed audio to the sound card via [writePcm].
     */
    private fun streamAudio() {
        try {
            // Stop is checked both before and after waiting, so a stop issued while paused exits
            // without reading another packet.
            while (!hasStopped()) {
                waitForPlayback()
                if (hasStopped()) break
                applyPendingSeek()

                val readableTrack = track ?: break
                val packet = readableTrack.nextFrame() ?: break

                writePacket(packet)
            }

            // Only a natural end (no track or no next frame) writes the stretcher's remaining
            // output and fires the end callback; a stop skips both.
            if (!hasStopped()) {
                val flushedSamples = timeStretch?.flush() ?: ShortArray(0)
                writePcm(flushedSamples)
                // Marked stopped so a play() from here on is seen by the finally block below.
                lock.withLock { isStopped = true }
                onEndOfMedia?.invoke()
            }
        } catch (error: Exception) {
            Napier.e("AAC playback failed: ${error.message}", error, TAG)
            lock.withLock { isStopped = true }
        } finally {
            // drain lets audio already queued in the line finish before it stops.
            sourceDataLine?.drain()
            lock.withLock {
                if (isStopped) {
                    // Cleared so a later play() starts a new thread.
                    outputThread = null
                    sourceDataLine?.stop()
                } else {
                    // play() was called while this thread was finishing and found the field set.
                    outputThread = Thread({ streamAudio() }, "librarian-aac-player").also { thread ->
                        thread.start()
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread (the audio thread) until playback is resumed or stopped.
     */
    private fun waitForPlayback() {
        lock.withLock {
            while (isPaused && !isStopped) {
                playbackChanged.await()
            }
        }
    }

    private fun hasStopped(): Boolean {
        return lock.withLock { isStopped }
    }

    /**
     * Checks for a pending seek request (set by [seekTo]) and executes it.
     * Flushes the audio line to remove old audio data and resets the stretch buffer.
     */
    private fun applyPendingSeek() {
        // getAndSet consumes the request atomically, so a seek arriving during this call is kept
        // for the next iteration. Clamped positions are never negative, so they cannot equal the
        // Long.MIN_VALUE sentinel.
        val seekPositionMs = pendingSeekMs.getAndSet(NO_PENDING_SEEK)
        if (seekPositionMs == NO_PENDING_SEEK) {
            return
        }

        val readableTrack = track ?: return
        // The track seeks in seconds, so 1500 ms becomes 1.5.
        readableTrack.seek(seekPositionMs / 1000.0)
        
        // Reset current position tracking to the new location
        currentPositionMs.set(seekPositionMs)
        
        // Discard all currently buffered audio in the sound card
        sourceDataLine?.flush()
        
        // Reset processor state to clear any artifacts
        val currentFormat = audioFormat
        // A new stretcher discards samples buffered from before the seek.
        currentFormat?.let { format ->
            lock.withLock {
                timeStretch = StreamingPitchPreservingTimeStretch(
                    /* sampleRate = */
                    format.sampleRate.toInt(),
                    /* channels = */
                    format.channels,
                ).apply {
                    speed = playbackSpeed
                    pitchSemitones = this@AacPcmPlayer.pitchSemitones
                }
            }
        }
    }

    /**
     * Decodes the given AAC packet and processes it through the time stretcher before writing.
     */
    private fun writePacket(packet: Packet) {
        // After close the decoder is null and the packet is skipped.
        val decodedBuffer = decoder?.decodeFrame(
            /* frame = */
            packet.data,
            /* buffer = */
            ByteBuffer.allocate(DECODE_BUFFER_SIZE_BYTES),
        ) ?: return

        // The duplicate is read here, leaving the decoder buffer's own position unchanged. An odd
        // trailing byte is dropped by the integer division.
        val decodedBytes = decodedBuffer.data.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val decodedSamples = ShortArray(decodedBytes.remaining() / BYTES_PER_SAMPLE)
        decodedBytes.asShortBuffer().get(decodedSamples)

        // The stretcher may return more or fewer samples than it receives, or none while it fills.
        val processedSamples = timeStretch?.process(decodedSamples) ?: ShortArray(0)
        // The position is set after the write from the packet timestamp. Example: pts 441000 at
        // timescale 44100 gives 10000 ms.
        writePcm(processedSamples)

        // Update playhead position based on packet timestamp.
        currentPositionMs.set(
            packet.pts * 1000 / packet.timescale,
        )
    }

    /**
     * Writes PCM audio samples to the audio output line (Java Sound).
     * The byte buffer is little-endian.
     */
    private fun writePcm(samples: ShortArray) {
        // Empty output is common while the stretcher fills and needs no write.
        if (samples.isEmpty()) return

        val bytes = ByteBuffer.allocate(
            /* capacity = */
            samples.size * BYTES_PER_SAMPLE,
        ).order(ByteOrder.LITTLE_ENDIAN)

        bytes.asShortBuffer().put(samples)
        // write blocks until the line has accepted all bytes, which paces this thread to the
        // playback rate.
        sourceDataLine?.write(
            /* b = */
            bytes.array(),
            /* off = */
            0,
            /* len = */
            bytes.capacity(),
        )
    }

    /**
     * Can run more than once, because each field is set to null after closing.
     */
    private fun close() {
        sourceDataLine?.close()
        sourceDataLine = null
        demuxer?.close()
        demuxer = null
        track = null
        decoder = null
        timeStretch = null
    }

    private val lock = ReentrantLock()
    private val playbackChanged = lock.newCondition()
    private val currentPositionMs = AtomicLong(0L)
    private val pendingSeekMs = AtomicLong(NO_PENDING_SEEK)

    private var demuxer: MP4Demuxer? = null
    private var track: SeekableDemuxerTrack? = null
    private var decoder: AACDecoder? = null
    private var audioFormat: AudioFormat? = null
    private var sourceDataLine: SourceDataLine? = null
    private var outputThread: Thread? = null
    private var timeStretch: StreamingPitchPreservingTimeStretch? = null
    private var onEndOfMedia: (() -> Unit)? = null
    /**
     * Starts paused, so the output thread waits until play is called.
     */
    private var isPaused = true
    private var isStopped = false
    private var playbackSpeed: Float = 1f
    private var pitchSemitones: Float = 0f

    private companion object {
        const val TAG = "AacPcmPlayer"
        const val BYTES_PER_SAMPLE = 2
        const val PCM_SAMPLE_SIZE_BITS = BYTES_PER_SAMPLE * 8
        const val DECODE_BUFFER_SIZE_BYTES = 128 * 1024
        const val THREAD_JOIN_TIMEOUT_MS = 1000L
        const val NO_PENDING_SEEK = Long.MIN_VALUE
        /**
         * Up to four times linear amplitude, about +12 dB before clamping.
         */
        const val MAX_VOLUME = 4f
    }
}
