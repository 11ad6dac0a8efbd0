package com.draroren.librarian.audio

import com.draroren.librarian.domain.audio.PlaybackState
import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class DesktopAudioPlayer {
    // Audio playback state management
    private val _playbackState = MutableStateFlow(PlaybackState.STOPPED)
    private val _volume = MutableStateFlow(0.7f)

    private var originalVolume = 0.7f
    
    private enum class PlayerType {
        NONE, JAVA_SOUND, JAVAFX
    }
    
    // Java Sound handles the uncompressed formats; everything else goes through JavaFX
    private suspend fun playCurrentFile(file: File, offsetMs: Long) {
        withContext(Dispatchers.IO) {
            when {
                file.name.endsWith(".wav", ignoreCase = true) ||
                file.name.endsWith(".au", ignoreCase = true) ||
                file.name.endsWith(".aiff", ignoreCase = true) -> {
                    playWav(file, offsetMs)
                }
                else -> {
                    playJavaFX(file, offsetMs)
                }
            }
        }
    }

    private suspend fun playWav(file: File, seekOffsetMs: Long) {
        withContext(Dispatchers.IO) {
            try {
                val audioInputStream = AudioSystem.getAudioInputStream(file)
                val newClip = AudioSystem.getClip()

                currentClip = newClip
                activePlayerType = PlayerType.JAVA_SOUND

                newClip.open(audioInputStream)

                if (seekOffsetMs > 0) {
                    val frameRate = newClip.format.frameRate
                    // Milliseconds to frames: 1500 ms at 44100 frames/s is 66150. The result is
                    // clamped so a seek past the end lands at the end.
                    val framesDouble = seekOffsetMs.toDouble() * frameRate / 1000.0
                    val targetFrame = framesDouble.toInt().coerceIn(0, newClip.frameLength)
                    newClip.framePosition = targetFrame
                }

                // Each file gets a fresh clip, so the stored volume is reapplied to it.
                setVolume(_volume.value)

                // A STOP at the end of the clip means the file finished playing
                newClip.addLineListener { event ->
                    if (event.type == LineEvent.Type.STOP && newClip.framePosition >= newClip.frameLength) {
                        advanceToNextFileOrStop()
                    }
                }

                // When the player is paused or stopped, the clip is opened and positioned but not
                // started.
                if (_playbackState.value == PlaybackState.PLAYING) {
                    startPositionTracking()
                    newClip.start()
                }

            } catch (e: Exception) {
                // Any failure to open or decode the file becomes the ERROR state instead of
                // propagating.
                _playbackState.value = PlaybackState.ERROR
                updatePlaybackInfo()
            }
        }
    }

    private suspend fun pauseThenRestoreVolume() {
        pause()
        setVolume(originalVolume)
    }

    private suspend fun fadeVolume(volumeMultiplier: Float) {
        // Scales from originalVolume, not the current level, so repeated fades don't compound: 0.7
        // × 0.5 gives 0.35.
        setVolume(originalVolume * volumeMultiplier)
    }
}
