package com.draroren.librarian.audio

import com.draroren.librarian.domain.audio.EqualizerSettings
import io.github.aakira.napier.Napier
import java.io.File
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.media.EqualizerBand
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.util.Duration

/**
 * JavaFX-based audio player for Desktop.
 * AAC/M4B files are delegated to [AacPcmPlayer]; other files use javafx.scene.media.MediaPlayer.
 */
class JavaFXMediaPlayer(
    private val file: File
) {
    private val TAG = "JavaFXMediaPlayer"
    
    // For AAC/M4B files, use custom decoder
    private val aacPlayer: AacPcmPlayer? = if (file.extension.equals("m4a", ignoreCase = true) ||
        file.extension.equals("m4b", ignoreCase = true)) {
        // Chosen by file extension alone, ignoring case. When non-null, every public method below
        // delegates to it and returns early, so mediaPlayer stays null for the whole life of this
        // object.
        AacPcmPlayer(file)
    } else {
        null
    }
    
    private var mediaPlayer: MediaPlayer? = null
    private var isInitialized = false
    private var onReadyCallback: (() -> Unit)? = null
    private var onEndCallback: (() -> Unit)? = null
    private var onErrorCallback: ((String) -> Unit)? = null
    
    // Audio effects state
    private var voiceBoostDb: Int = 0
    private var equalizerSettings: EqualizerSettings = EqualizerSettings()
    
    /**
     * Platform.runLater needs a running JavaFX toolkit, so the toolkit must be started before load
     * or any other call queues work.
     */
    init {
        // Initialize JavaFX toolkit - this is required for Media to work
        initializeJavaFX()
    }
    
    /**
     * The flag is per instance, so each new player creates a JFXPanel again. A failure is only
     * logged, not rethrown.
     */
    private fun initializeJavaFX() {
        if (!isInitialized) {
            try {
                // JFXPanel initialization starts the JavaFX toolkit
                JFXPanel()
                isInitialized = true
                Napier.d("JavaFX toolkit initialized", tag = TAG)
            } catch (e: Exception) {
                Napier.e("Failed to initialize JavaFX: ${e.message}", e, TAG)
            }
        }
    }
    
    fun load(onReady: () -> Unit, onError: (String) -> Unit) {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            aacPlayer.load(onReady, onError)
            return
        }
        
        // Kept in fields because the listeners below read them later, on the JavaFX thread. A
        // second load replaces them.
        onReadyCallback = onReady
        onErrorCallback = onError
        
        // The player is built asynchronously, so load returns before it exists. runLater runs
        // tasks in the order they are submitted, so a play or seek called right after load still
        // finds the created player.
        Platform.runLater {
            try {
                val uri = file.toURI().toString()
                val media = Media(uri)
                
                mediaPlayer = MediaPlayer(media)
                
                // Apply audio effects
                applyAudioEffects()
                
                mediaPlayer?.setOnReady {
                    Napier.d("Media ready: ${file.name}, duration: ${getDuration()}ms", tag = TAG)
                    onReadyCallback?.invoke()
                }
                
                mediaPlayer?.setOnError {
                    val errorMsg = mediaPlayer?.error?.message ?: "Unknown error playing media (JavaFX)"
                    Napier.e("Media error: $errorMsg", tag = TAG)
                    onErrorCallback?.invoke(errorMsg)
                }
                
                mediaPlayer?.setOnEndOfMedia {
                    Napier.d("Reached end of media", tag = TAG)
                    onEndCallback?.invoke()
                }
                
            } catch (e: Exception) {
                Napier.e("Failed to load media: ${e.message}", e, TAG)
                // Covers failures in the Media constructor, such as an unreadable file. onReady is
                // never called in that case.
                onErrorCallback?.invoke(e.message ?: "Failed to load media")
            }
        }
    }
    
    fun play() {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            aacPlayer.play()
            return
        }
        
        Platform.runLater {
            try {
                mediaPlayer?.play()
                Napier.d("Playback started", tag = TAG)
            } catch (e: Exception) {
                Napier.e("Failed to play: ${e.message}", e, TAG)
            }
        }
    }
    
    fun pause() {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            aacPlayer.pause()
            return
        }
        
        Platform.runLater {
            try {
                mediaPlayer?.pause()
                Napier.d("Playback paused", tag = TAG)
            } catch (e: Exception) {
                Napier.e("Failed to pause: ${e.message}", e, TAG)
            }
        }
    }
    
    fun stop() {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            aacPlayer.stop()
            return
        }
        
        Platform.runLater {
            try {
                mediaPlayer?.stop()
                Napier.d("Playback stopped", tag = TAG)
            } catch (e: Exception) {
                Napier.e("Failed to stop: ${e.message}", e, TAG)
            }
        }
    }
    
    fun seekTo(positionMs: Long) {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            aacPlayer.seekTo(positionMs)
            return
        }
        
        Platform.runLater {
            try {
                mediaPlayer?.seek(Duration.millis(positionMs.toDouble()))
                Napier.d("Seeked to: ${positionMs}ms", tag = TAG)
            } catch (e: Exception) {
                Napier.e("Failed to seek: ${e.message}", e, TAG)
            }
        }
    }
    
    fun getCurrentPosition(): Long {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            return aacPlayer.currentPosition
        }
        
        return try {
            // Read on the caller's thread. Gives 0 before load has created the player and after
            // dispose.
            mediaPlayer?.currentTime?.toMillis()?.toLong() ?: 0L
        } catch (e: Exception) {
            Napier.w("Failed to get position: ${e.message}", tag = TAG)
            0L
        }
    }
    
    fun getDuration(): Long {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            return aacPlayer.durationMs
        }
        
        return try {
            // Before onReady the duration may still be unknown. A NaN millisecond value becomes 0
            // through toLong.
            mediaPlayer?.media?.duration?.toMillis()?.toLong() ?: 0L
        } catch (e: Exception) {
            Napier.w("Failed to get duration: ${e.message}", tag = TAG)
            0L
        }
    }
    
    fun setVolume(volume: Float) {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            aacPlayer.setVolume(volume)
            return
        }
        
        Platform.runLater {
            try {
                // Allow volume up to 4.0
                val clampedVolume = volume.toDouble().coerceIn(0.0, 4.0)
                mediaPlayer?.volume = clampedVolume
                // Logs the requested value, not the clamped one that was applied.
                Napier.d("Volume set to: $volume", tag = TAG)
            } catch (e: Exception) {
                Napier.e("Failed to set volume: ${e.message}", e, TAG)
            }
        }
    }
    
    fun setPlaybackSpeed(speed: Float) {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            aacPlayer.setPlaybackSpeed(speed)
            return
        }
        
        Platform.runLater {
            try {
                mediaPlayer?.rate = speed.toDouble()
                Napier.d("Playback speed set to: $speed", tag = TAG)
            } catch (e: Exception) {
                Napier.e("Failed to set playback speed: ${e.message}", e, TAG)
            }
        }
    }
    
    fun setPitch(semitones: Float) {
        // Pitch shifting is only supported by the AAC player
        if (aacPlayer != null) {
            // For other files the call does nothing.
            aacPlayer.setPitch(semitones)
        }
    }
    
    fun setOnEndOfMedia(callback: () -> Unit) {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            aacPlayer.setOnEndOfMedia(callback)
            return
        }
        
        // Stored rather than installed: the end-of-media listener set in load reads this field, so
        // it can be set before or after load.
        onEndCallback = callback
    }
    
    fun dispose() {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            aacPlayer.dispose()
            return
        }
        
        // Queued after any earlier tasks. Clearing the field makes position and duration 0 and
        // isPlaying false afterwards.
        Platform.runLater {
            try {
                mediaPlayer?.stop()
                mediaPlayer?.dispose()
                mediaPlayer = null
                Napier.d("MediaPlayer disposed", tag = TAG)
            } catch (e: Exception) {
                Napier.e("Failed to dispose: ${e.message}", e, TAG)
            }
        }
    }
    
    /**
     * Returns true if media is currently playing.
     */
    fun isPlaying(): Boolean {
        // For AAC files, use the AAC player
        if (aacPlayer != null) {
            return aacPlayer.isPlaying()
        }
        
        return try {
            // Also false before load and after dispose.
            mediaPlayer?.status == MediaPlayer.Status.PLAYING
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Sets voice boost level in dB.
     * The boost is added to every equalizer band.
     * JavaFX EqualizerBand gain range: -24dB to +12dB.
     */
    fun setVoiceBoost(boostDb: Int) {
        // Stored first so that applyAudioEffects reads it. For m4a and m4b files there is no
        // mediaPlayer, so the value has no effect.
        voiceBoostDb = boostDb
        Platform.runLater {
            applyAudioEffects()
        }
    }
    
    /**
     * Sets the full equalizer settings.
     * @param settings The equalizer settings to apply
     */
    fun setEqualizer(settings: EqualizerSettings) {
        // Works like setVoiceBoost: stored, then applied on the JavaFX thread. It has no effect
        // for m4a and m4b files.
        equalizerSettings = settings
        Platform.runLater {
            applyAudioEffects()
        }
    }
    
    /**
     * Applies current audio effects (EQ and voice boost) to the media player.
     */
    private fun applyAudioEffects() {
        // Returns here until load creates the player. load calls this again once the player
        // exists.
        val player = mediaPlayer ?: return
        
        try {
            val eq = player.audioEqualizer ?: return
            
            val eqEnabled = equalizerSettings.enabled
            // Only a positive boost counts. A zero or negative value leaves the gains to the
            // equalizer settings alone.
            val boostEnabled = voiceBoostDb > 0
            
            // Enable equalizer if EQ or voice boost is active
            eq.isEnabled = eqEnabled || boostEnabled
            
            // When the equalizer is disabled, band gains are left as they were. They are rewritten
            // on the next enable.
            if (eq.isEnabled) {
                // Ensure we have 5 bands
                val bands = eq.bands
                // Bands are rebuilt when there are not 5 of them or the first is not centered at
                // 60 Hz. Each new band's bandwidth is set equal to its center frequency.
                if (bands.size != 5 || bands[0].centerFrequency != 60.0) {
                    // Reset to 5 bands with our frequencies
                    bands.clear()
                    EqualizerSettings.BAND_FREQUENCIES.forEach { freq ->
                        bands.add(EqualizerBand(freq.toDouble(), freq.toDouble(), 0.0))
                    }
                }
                
                // Apply band gains including voice boost
                for (i in 0 until bands.size) {
                    // Get configured gain from EQ settings
                    val configGain = if (eqEnabled && i < equalizerSettings.bandGains.size) {
                        // Bands beyond bandGains get 0 dB, and so do all bands while only voice
                        // boost is active.
                        equalizerSettings.bandGains[i].toDouble()
                    } else {
                        0.0
                    }
                    
                    val voiceBoostGain = if (boostEnabled) voiceBoostDb.toDouble() else 0.0
                    
                    // Combine configured EQ gain with voice boost (clamp to -24 to +12)
                    val totalGain = (configGain + voiceBoostGain).coerceIn(-24.0, 12.0)
                    // Example: a +10 dB band with a 6 dB boost sums to 16 and is stored as 12. A
                    // total of -30 is stored as -24.
                    bands[i].gain = totalGain
                }
            }
            
            Napier.d("Audio effects applied: eqEnabled=$eqEnabled, voiceBoost=${voiceBoostDb}dB", tag = TAG)
        } catch (e: Exception) {
            Napier.e("Failed to apply audio effects: ${e.message}", e, TAG)
        }
    }
}
