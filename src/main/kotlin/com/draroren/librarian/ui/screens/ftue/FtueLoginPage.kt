/*
 * Shows the first-run sign-in page, which switches between a login form and a registration form
 * under a shared heading and subtitle. One auth view model comes from Koin and is handed to
 * whichever form is shown. The local showRegister flag picks the form, and each form's navigation
 * callback flips it. A caller can make the whole page blink by passing a new positive
 * blinkTrigger; the effect turns that into the isBlinking flag, which drives the alpha animation.
 */
package com.draroren.librarian.ui.screens.ftue

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.repeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.ui.screens.auth.LoginScreen
import com.draroren.librarian.ui.screens.auth.RegisterScreen
import com.draroren.librarian.ui.util.stringResource

import org.koin.compose.koinInject

@Composable
fun FtueLoginPage(blinkTrigger: Int = 0) {
    // Both child screens receive this one instance as externalViewModel, so switching between
    // login and register reuses it instead of each form getting its own.
    val authViewModel: AuthViewModel = koinInject()
    val authState by authViewModel.state.collectAsState()
    // Starts false, so the page opens on the sign-in form; remember keeps the choice across
    // recompositions.
    var showRegister by remember { mutableStateOf(false) }

    // Blink animation: 2 cycles when blinkTrigger changes to a positive value
    var isBlinking by remember { mutableStateOf(false) }
    // 3 reversed iterations plus the return each last 150 ms, so a blink takes about 600 ms and dims
    // the page to 0.3 alpha. Clearing isBlinking in finishedListener lets the next trigger flip it
    // back to true.
    val blinkAlpha by animateFloatAsState(
        targetValue = if (isBlinking) 0.3f else 1f,
        animationSpec = if (isBlinking) repeatable(
            iterations = 3, // ends dimmed; the return to 1f completes 2 full on/off cycles
            animation = tween(durationMillis = 150),
            repeatMode = RepeatMode.Reverse
        ) else tween(durationMillis = 150),
        finishedListener = { isBlinking = false },
    )

    // The effect restarts only when blinkTrigger changes value, so the default 0 and any value of
    // zero or less never dim the page. For example, a trigger going from 0 to 1 blinks, 1 to 1
    // does nothing, and 1 to 2 blinks again.
    LaunchedEffect(blinkTrigger) {
        if (blinkTrigger > 0) {
            isBlinking = true
        }
    }

    // Applying alpha on the Column dims the heading, the subtitle and the active form together
    // during a blink.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 4.dp)
            .alpha(blinkAlpha),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The heading reads the same flag that picks the form below, so both change in the same
        // recomposition.
        Text(
            if (showRegister) "Create Account" else "Sign In to Continue",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = stringResource("ftue_login_subtitle"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        // The only ways to switch forms are the navigation callbacks passed below, each of which
        // sets showRegister.
        if (showRegister) {
            RegisterScreen(
                onRegisterSuccess = {},
                onNavigateToLogin = { showRegister = false },
                externalViewModel = authViewModel,
            )
        } else {
            // Wrap LoginScreen in a box that pushes it to the top
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The page already draws its own heading above, so hiding this screen's header
                // avoids showing two titles.
                LoginScreen(
                    onLoginSuccess = {},
                    onNavigateToRegister = { showRegister = true },
                    externalViewModel = authViewModel,
                    // Hide the header in LoginScreen
                    hideHeader = true,
                )
            }
        }
    }
}
