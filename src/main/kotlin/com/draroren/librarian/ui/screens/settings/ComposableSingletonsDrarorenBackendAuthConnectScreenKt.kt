/*
 * Holds composable lambdas as fields of a single object, so each lambda is created once and the
 * same instance can be reused instead of rebuilt on every recomposition. The small ones fill icon,
 * label and button slots with localized text looked up by key. The two sample fields render the
 * password and magic-link sign-in field groups with fixed values inside a 16 dp padded column.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.util.stringResource

/// Shared `@Composable` lambda instances used by the backend auth connect screen,
/// including the sample password and magic-link sign-in layouts.

public object ComposableSingletonsDrarorenBackendAuthConnectScreenKt {
  internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
  }

  internal val serverUrlLabelText: @Composable () -> Unit = @Composable {
    Text(stringResource("config_server_url_label"))
  }

  /**
   * The RowScope receiver lets this lambda serve as Row-style slot content. The icon has no
   * content description because the text beside it names the action, and the 8 dp spacer separates
   * them.
   */
  internal val scanQrCodeButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource("config_scan_qr_code"))
  }

  internal val passwordLabelText: @Composable () -> Unit = @Composable {
    Text(stringResource("auth_password"))
  }

  internal val emailLabelText: @Composable () -> Unit = @Composable {
    Text(stringResource("auth_email"))
  }

  internal val sixDigitCodeLabelText: @Composable () -> Unit = @Composable {
    Text(stringResource("backend_auth_six_digit_code"))
  }

  /**
   * The field values are constants and every callback ignores its input, so typing or submitting
   * leaves this sample unchanged.
   */
  internal val passwordSignInSample: @Composable () -> Unit = @Composable {
    Column(modifier = Modifier.padding(16.dp)) {
      PasswordSignInFields(
        label = "Username",
        keyboardType = KeyboardType.Text,
        credential = "reader",
        onCredentialChange = {
        },
        password = "password",
        onPasswordChange = {
        },
        isTesting = false,
        onSubmit = {
        },
      )
    }
  }

  internal val magicLinkSignInSample: @Composable () -> Unit = @Composable {
    Column(modifier = Modifier.padding(16.dp)) {
      // Passing otpRequested as true with a filled six-digit code shows the layout in the state
      // that this flag selects, rather than its initial request step.
      MagicLinkSignInFields(
        email = "reader@example.com",
        onEmailChange = {
        },
        otpCode = "123456",
        onOtpCodeChange = {
        },
        otpRequested = true,
        isTesting = false,
        onRequestOtp = {
        },
        onVerifyOtp = {
        },
      )
    }
  }
}
