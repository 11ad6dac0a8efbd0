/*
 * Supplies the white overlay controls for a zoomable image dialog: a close icon and back and
 * forward arrows for stepping between images, plus a preview of the dialog. Each icon gets a
 * localized content description looked up by key, so accessibility services announce it rather
 * than skipping it as decorative.
 */
package com.draroren.librarian.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.draroren.librarian.ui.util.stringResource

public object ComposableSingletonsZoomableImageDialogKt {
  internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = stringResource("close"),
      tint = Color.White
    )
  }

  /**
   * AutoMirrored arrows flip in right-to-left layouts, so back still points toward the start edge
   * and forward toward the end.
   */
  internal val previousImageIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource("zoomable_image_prev_cd"),
      tint = Color.White
    )
  }

  internal val nextImageIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowForward,
      contentDescription = stringResource("zoomable_image_next_cd"),
      tint = Color.White
    )
  }

  /**
   * The empty onDismiss handler does nothing, so the preview dialog stays open when dismissed.
   */
  internal val dialogPreview: @Composable () -> Unit = @Composable {
    ZoomableImageDialog(
      imageUrl = "https://example.com/cover.jpg",
      onDismiss = {
      }
    )
  }
}
