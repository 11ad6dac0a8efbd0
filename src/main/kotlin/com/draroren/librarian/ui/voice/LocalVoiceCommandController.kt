/*
 * Provides a shared VoiceCommandController to composables, with a default controller used when
 * none is provided.
 */
@file:JvmName("VoiceCommandControllerKt")

package com.draroren.librarian.ui.voice

import androidx.compose.runtime.compositionLocalOf

val LocalVoiceCommandController = compositionLocalOf { VoiceCommandController() }
