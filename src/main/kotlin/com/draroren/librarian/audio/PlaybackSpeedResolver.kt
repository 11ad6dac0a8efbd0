/*
 * Resolves a loaded book's audio settings, using the given default wherever the book's value is
 * null, and converts semitones to pitch ratios and cents.
 */
package com.draroren.librarian.audio

import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.model.Book
import kotlin.math.pow

/**
 * Only speed is clamped, to 0.5–5.0: a stored 7.0 plays at 5.0, and a default of 0.25 becomes 0.5.
 */
fun resolveLoadedBookPlaybackSpeed(book: Book, defaultSpeed: Float): Float =
    (book.playbackSpeed ?: defaultSpeed).coerceIn(0.5f, 5.0f)

fun resolveLoadedBookEqualizerSettings(book: Book, defaultSettings: EqualizerSettings): EqualizerSettings =
    book.equalizerSettings ?: defaultSettings

fun resolveLoadedBookVoiceBoost(book: Book, defaultBoost: Int): Int =
    book.voiceBoost ?: defaultBoost

fun resolveLoadedBookPitchSemitones(book: Book, defaultPitch: Float): Float =
    book.pitchSemitones ?: defaultPitch

/**
 * Equal-tempered ratio: 12 semitones gives 2.0, and -12 gives 0.5.
 */
fun semitonesToPitchMultiplier(semitones: Float): Float =
    2.0.pow(semitones / 12.0).toFloat()

fun semitonesToCents(semitones: Float): Float = semitones * 100f
