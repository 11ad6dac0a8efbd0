/*
 * Holds one prebuilt composable lambda that draws the primary player controls in a fixed paused,
 * ready state, cast to a plain Composer-and-Int function.
 */
package com.draroren.librarian.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.draroren.librarian.domain.audio.PlaybackState

internal object ComposableSingletonsPlayerPrimaryControls {
  // Paused PlayerPrimaryControls with no-op button callbacks.
  @Suppress("UNCHECKED_CAST")
  internal val primaryControlsPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -968752808,
      false,
      @Composable {
        val isPlaying = false
        val playbackState = PlaybackState.PAUSED
        val isReady = true
        // Each list keeps the button order written here; rewind30 and forward30 each take three
        // callbacks, all left empty.
        val skipBack = listOf(PlayerButtons.previousChapter {  }, PlayerButtons.rewind30({  }, {  }, {  }))
        val skipForward = listOf(PlayerButtons.forward30({  }, {  }, {  }),
            PlayerButtons.nextChapter {  })
        // isPlaying stays false so it agrees with the PAUSED playback state passed beside it.
        PlayerPrimaryControls(isPlaying, playbackState, isReady, skipBack, skipForward, { })
      }) as Function2<Composer, Int, Unit>
}
