/*
 * Provides fixed composable lambdas for the lite-server banner. These are a connect-button label
 * and a close icon, whose text and content description are looked up by string resource key. There
 * is also a complete LiteServerBanner whose configure and dismiss callbacks do nothing.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.ui.util.stringResource

/**
 * The label lambda has a RowScope receiver, so it can only be placed in a row-scoped slot such as
 * a button's content. The icon's tint follows the current MaterialTheme's onTertiaryContainer
 * color.
 */
internal object ComposableSingletonsLiteServerBannerKt {

  /** Label of the banner's connect button. */
  @JvmField
  val bannerTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource("lite_server_banner_connect"))
  }

  /** Close icon of the banner's dismiss button. */
  @JvmField
  val bannerDismissIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource("lite_server_banner_dismiss_cd"),
        tint = MaterialTheme.colorScheme.onTertiaryContainer,
    )
  }

  /** Banner with no-op actions. */
  @JvmField
  val bannerContent: @Composable () -> Unit = {
    LiteServerBanner(onConfigureBackend = {}, onDismiss = {})
  }
}
