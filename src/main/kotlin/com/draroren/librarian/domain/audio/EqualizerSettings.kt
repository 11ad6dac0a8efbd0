/*
 * Holds whether the equalizer is on and one dB gain per band, serializable with
 * kotlinx.serialization. Gains match BAND_FREQUENCIES by index, and PRESETS keeps its named
 * five-gain lists in insertion order.
 */
package com.draroren.librarian.domain.audio

import kotlinx.serialization.Serializable

@Serializable
data class EqualizerSettings(
    val enabled: Boolean = false,
    // Gain in dB for each of the 5 bands
    val bandGains: List<Float> = List(5) { 0f }
) {
    companion object {
        // 5-band center frequencies in Hz
        val BAND_FREQUENCIES = listOf(60, 230, 910, 3600, 14000)

        val PRESETS: LinkedHashMap<String, List<Float>> = linkedMapOf(
            "Flat"   to listOf(0f, 0f, 0f, 0f, 0f),
            "Voice"  to listOf(-1f, 0f, 2f, 3f, 1f),
            "Bass+" to listOf(4f, 2f, 0f, -1f, 0f),
            "Treble+" to listOf(0f, 0f, 0f, 2f, 4f),
            "Bass−"  to listOf(-4f, -2f, 0f, 0f, 0f)
        )

        /**
         * Integer division drops the fraction: 3600 gives "3k", 14000 gives "14k", and 910 stays
         * "910".
         */
        fun frequencyLabel(hz: Int): String = if (hz >= 1000) "${hz / 1000}k" else "$hz"
    }
}
