package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.viewModelScope

import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The refs hold the last applied values and are owned by the caller.
 */
@Suppress("NestedBlockDepth")
internal class PlayerSettingsCollector(
    private val viewModel: PlayerViewModel,
    private val previousSkipSilences: Ref.ObjectRef<Boolean?>,
    private val previousVoiceBoost: Ref.ObjectRef<Int?>,
    private val previousEqualizerSettings: Ref.ObjectRef<EqualizerSettings?>,
    private val previousPitchSemitones: Ref.ObjectRef<Float?>
) : FlowCollector<AppSettings> {
    @Suppress("CyclomaticComplexMethod", "CognitiveComplexMethod", "LongMethod")
    override suspend fun emit(settings: AppSettings) {
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isDriveModeActive = settings.isDriveModeActive,
            driveModeIsBrightTheme = settings.driveModeIsBrightTheme
        )
        // Silence skipping is on when either the manual or the automatic flag is set.
        val shouldSkipSilences = settings.skipSilences || settings.autoSkipSilences
        // A null ref marks the first emission. Its value is only recorded as a baseline and never
        // pushed to the player, so later emissions apply only real changes.
        if (previousSkipSilences.element != null &&
            previousSkipSilences.element != shouldSkipSilences
        ) {
            viewModel.audioPlayer.setSkipSilences(shouldSkipSilences)
        }
        // Recorded after the comparison, so the next emission compares against this value.
        previousSkipSilences.element = shouldSkipSilences
        if (previousVoiceBoost.element != null &&
            previousVoiceBoost.element != settings.voiceBoost
        ) {
            viewModel.audioPlayer.setVoiceBoost(settings.voiceBoost)
            // Playback info is read once, so the launched sync uses the book that was playing when
            // the change arrived.
            val currentInfo = viewModel.audioPlayer.playbackInfo.value
            val currentBook = currentInfo.book
            if (currentBook != null) {
                viewModel.viewModelScope.launch {
                    ApplyVoiceBoostToBook(viewModel, currentBook, settings, currentInfo).apply()
                }
            }
        }
        previousVoiceBoost.element = settings.voiceBoost
        val currentEQ = settings.equalizerSettings
        if (previousEqualizerSettings.element != null &&
            previousEqualizerSettings.element != currentEQ
        ) {
            viewModel.audioPlayer.setEqualizer(currentEQ)
            val currentInfo = viewModel.audioPlayer.playbackInfo.value
            val currentBook = currentInfo.book
            if (currentBook != null) {
                viewModel.viewModelScope.launch {
                    ApplyEqualizerToBook(viewModel, currentBook, settings, currentInfo).apply()
                }
            }
        }
        previousEqualizerSettings.element = currentEQ

        // Pitch follows the same baseline rule and is also stored on the playing book.
        if (previousPitchSemitones.element != null &&
            previousPitchSemitones.element != settings.pitchSemitones
        ) {
            viewModel.audioPlayer.setPitch(settings.pitchSemitones)
            val currentInfo = viewModel.audioPlayer.playbackInfo.value
            val currentBook = currentInfo.book
            if (currentBook != null) {
                viewModel.viewModelScope.launch {
                    // Store the new pitch on the persisted copy of the book, falling back to the playing one
                    try {
                        val dbBook = viewModel.bookRepository.getBook(currentBook.id).getOrNull() ?: currentBook
                        viewModel.bookRepository.updateBookLocally(
                            dbBook.copy(
                                pitchSemitones = settings.pitchSemitones,
                                lastUpdatedAt = PlatformTime.currentTimeMillis()
                            )
                        )
                    } catch (e: Throwable) {
                        // Cancellation is rethrown so the launched job stops with its scope
                        // instead of being logged as a failure.
                        if (e is CancellationException) throw e
                        Napier.e("applyPitchToBook failed: ${e.message}", e, "PlayerVM")
                    }
                }
            }
        }
        previousPitchSemitones.element = settings.pitchSemitones
    }
}
