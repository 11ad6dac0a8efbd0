/*
 * Two pages of the first-run tour live here. The storage page reads the library path from the
 * settings flow. It lets the user keep that path or pick a folder with the platform file picker. A
 * picked folder is written through updateContentPath before the caller is told the directory is
 * configured. A rising blinkCounter from the caller drives a short alpha animation on the choose
 * button. The notifications page holds no state and only forwards its two buttons to the caller's
 * lambdas.
 */
package com.draroren.librarian.ui.screens.ftue

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.repeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.filepicker.createFilePicker
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Storage page of the first-run tour: pick the folder that holds the audiobooks, or keep the one
 * already set. Either reports a configured directory through [onDirectoryConfigured]. A new
 * [blinkCounter] value blinks the choose button (the tour tried to move on without a folder).
 */
@Composable
fun FtueStorageSetupPage(
    onDirectoryConfigured: (Boolean) -> Unit,
    blinkCounter: Int,
    settingsManager: SettingsManager = koinInject(),
) {
    // With no initial value, collectAsState reads the StateFlow's current value, so the stored
    // path is already known on the first frame.
    val settings by settingsManager.settings.collectAsState()
    val scope = rememberCoroutineScope()
    val filePicker = createFilePicker()
    // Set true by the effect below and reset to false by the animation's finishedListener.
    var isBlinking by remember { mutableStateOf(false) }
    // While blinking, the target is 0.3. The repeatable spec plays 4 passes of 150 ms each,
    // alternating direction, for about 600 ms. When they finish, isBlinking goes false, which
    // starts a second animation back toward 1f with the same spec.
    val blinkAlpha by animateFloatAsState(
        targetValue = if (isBlinking) 0.3f else 1f,
        animationSpec = repeatable(iterations = 4, animation = tween(150), repeatMode = RepeatMode.Reverse),
        finishedListener = { isBlinking = false },
    )
    // The effect runs on first composition and on each new counter value. The > 0 check keeps the
    // initial 0 from blinking when the page first appears.
    LaunchedEffect(blinkCounter) { if (blinkCounter > 0) isBlinking = true }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource("ftue_storage_title"),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource("ftue_storage_description"),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // A blank path hides the keep-current option, whether it is empty or only whitespace.
        val path = settings.localLibraryPath
        if (path.isNotBlank()) {
            Text(path, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            // Keeping the current folder reports success without writing anything to settings.
            TextButton(onClick = { onDirectoryConfigured(true) }) { Text(stringResource("ftue_storage_use_current")) }
        }
        Button(
            onClick = {
                filePicker.openDirectoryPicker { dir ->
                    scope.launch {
                        // onDirectoryConfigured(true) runs only after this suspending write
                        // returns, so the caller enables Next only once the new path is stored.
                        settingsManager.updateContentPath(dir)
                        onDirectoryConfigured(true)
                    }
                }
            },
            modifier = Modifier.alpha(blinkAlpha),
            content = ComposableSingletonsFtueStorageSetupPageKt.folderIcon,
        )
    }
}

/** Notifications page of the first-run tour: allow notifications, or skip; either counts as decided. */
@Composable
fun FtueNotificationsPage(onRequestPermission: () -> Unit, onSkip: () -> Unit) {
    // In FtueScreen, both buttons set notificationPermissionDecided to true. Only the enable
    // button also asks the notification service for the permission.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource("ftue_notifications_title"),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource("ftue_notifications_description"),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onRequestPermission) { Text(stringResource("ftue_notifications_enable")) }
        TextButton(onClick = onSkip) { Text(stringResource("ftue_notifications_skip")) }
    }
}
