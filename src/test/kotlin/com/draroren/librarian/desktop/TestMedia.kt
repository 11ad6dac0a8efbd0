/*
 * Writes the media that the desktop tests play and parse: 16-bit mono WAV tones through Java
 * Sound, and a minimal AAC M4B assembled box by box with a Nero chapter list. writeM4b builds its
 * moov twice, once to learn its size and once with the chunk offset pointing at the first frame in
 * mdat, which the file writes last. The private helpers encode the box fields as big-endian
 * integers.
 */
package com.draroren.librarian.desktop

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin

/** A mono 16-bit sine tone at [rate] samples per second. */
fun sineSamples(frequencyHz: Double, durationMs: Int, rate: Int = 8000): ShortArray =
    ShortArray(rate * durationMs / 1000) { i -> (sin(2 * PI * frequencyHz * i / rate) * 12000).toInt().toShort() }

/**
 * 800 ms at 8000 Hz is 6400 samples, written as 12,800 bytes of little-endian signed PCM.
 */
fun writeWav(file: File, durationMs: Int, frequencyHz: Double = 440.0, rate: Int = 8000): File {
    val samples = sineSamples(frequencyHz, durationMs, rate)
    val bytes = ByteArray(samples.size * 2)
    // Low byte first, then high byte, to match the little-endian format below.
    samples.forEachIndexed { i, s -> bytes[2 * i] = s.toByte(); bytes[2 * i + 1] = (s.toInt() shr 8).toByte() }
    val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
    // For mono 16-bit audio, the stream length in frames equals the sample count.
    AudioSystem.write(AudioInputStream(bytes.inputStream(), format, samples.size.toLong()), AudioFileFormat.Type.WAVE, file)
    return file
}

/**
 * A small AAC-LC M4B (44.1 kHz mono, silent frames) with a Nero `chpl` chapter list in moov/udta.
 * [chapters] are (start ms, title).
 */
fun writeM4b(file: File, durationMs: Long, chapters: List<Pair<Long, String>>): File {
    // Whole AAC frames of 1024 samples at 44.1 kHz, rounded down: 6000 ms gives 258 frames, and
    // 3000 ms gives 129.
    val frameCount = (durationMs * 44100 / 1000 / 1024).toInt()
    // Every frame in mdat is this same 4-byte payload, so every sample-size entry is 4.
    val frame = byteArrayOf(0x01, 0x40, 0x20, 0x07)
    // An MP4 box is a 4-byte big-endian size that counts its own 8-byte header, then the
    // 4-character type, then the body parts in order.
    fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { acc, p -> acc + p }
        return ints(body.size + 8) + type.toByteArray() + body
    }
    val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    // The timescale is 1000, so the movie duration field is durationMs as given.
    val mvhd = box("mvhd", ints(0, 0, 0, 1000, durationMs.toInt(), 0x10000), shorts(0x100), ByteArray(10), matrix, ByteArray(24), ints(2))
    val tkhd = box("tkhd", ints(7, 0, 0, 1, 0, durationMs.toInt(), 0, 0), shorts(0, 0, 0x100, 0), matrix, ints(0, 0))
    // The media clock runs at 44100 ticks per second, and its duration counts the samples actually
    // written, frameCount × 1024.
    val mdhd = box("mdhd", ints(0, 0, 0, 44100, frameCount * 1024), shorts(0x55C4, 0))
    val hdlr = box("hdlr", ints(0, 0), "soun".toByteArray(), ByteArray(12), "SoundHandler\u0000".toByteArray())
    val esds = box(
        "esds", ints(0),
        byteArrayOf(3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0) + ints(64000, 64000) + byteArrayOf(5, 2, 0x12, 0x08, 6, 1, 2),
    )
    // An audio sample entry with one channel, 16 bits per sample and a rate of 44100 in 16.16
    // fixed point, hence the shift.
    val mp4a = box("mp4a", ByteArray(6), shorts(1), ByteArray(8), shorts(1, 16, 0, 0), ints(44100 shl 16), esds)
    // Takes the chunk offset as a parameter so that the same moov can be built once to measure and
    // once for real. The sample tables describe one chunk of frameCount samples, each 1024 ticks
    // long and 4 bytes in size. The chpl list stores each start in 100-nanosecond units (startMs ×
    // 10,000), followed by a one-byte title length and the title.
    val moovWithoutStco = { stcoOffset: Int ->
        val stbl = box(
            "stbl",
            box("stsd", ints(0, 1), mp4a),
            box("stts", ints(0, 1, frameCount, 1024)),
            box("stsc", ints(0, 1, 1, frameCount, 1)),
            box("stsz", ints(0, 0, frameCount, *IntArray(frameCount) { frame.size })),
            box("stco", ints(0, 1, stcoOffset)),
        )
        val minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl)
        val chpl = chapters.fold(ints(0x01000000, 0) + byteArrayOf(chapters.size.toByte())) { acc, (startMs, title) ->
            acc + longs(startMs * 10_000) + byteArrayOf(title.length.toByte()) + title.toByteArray()
        }
        box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)), box("udta", box("chpl", chpl)))
    }
    val ftyp = box("ftyp", "M4B ".toByteArray(), ints(0), "M4B isommp42".toByteArray())
    // The offset is a fixed 4-byte field, so a dummy 0 yields the same moov size as the real
    // value.
    val moovSize = moovWithoutStco(0).size
    // The first frame sits after ftyp, moov and mdat's own 8-byte header.
    val moov = moovWithoutStco(ftyp.size + moovSize + 8)
    // The frames are copied back to back, matching the sizes in stsz.
    val mdat = box("mdat", ByteArray(frameCount * frame.size).also { data ->
        for (i in 0 until frameCount) frame.copyInto(data, i * frame.size)
    })
    file.writeBytes(ftyp + moov + mdat)
    return file
}

/**
 * DataOutputStream writes each value big-endian, as MP4 fields are stored.
 */
private fun ints(vararg values: Int): ByteArray =
    ByteArrayOutputStream().also { out -> DataOutputStream(out).use { d -> values.forEach(d::writeInt) } }.toByteArray()

/**
 * Each value is written as a 2-byte big-endian field.
 */
private fun shorts(vararg values: Int): ByteArray =
    ByteArrayOutputStream().also { out -> DataOutputStream(out).use { d -> values.forEach(d::writeShort) } }.toByteArray()

/**
 * Each value is written as an 8-byte big-endian field, used here for chapter start times.
 */
private fun longs(vararg values: Long): ByteArray =
    ByteArrayOutputStream().also { out -> DataOutputStream(out).use { d -> values.forEach(d::writeLong) } }.toByteArray()
