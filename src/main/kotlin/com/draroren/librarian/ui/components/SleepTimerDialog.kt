/*
 * Shows a sleep-timer dialog with two states, chosen from the timer's observed state: a countdown
 * with cancel controls while a timer runs, or a grid of preset durations otherwise. Starting a
 * timer is left to the caller through onStartTimer; the dialog then closes itself. Cancelling
 * calls sleepTimer.cancel() directly, inside coroutines launched from a scope tied to the dialog's
 * composition. StatusIcon and SleepTimerDurationItem are small helpers used for the button icons
 * and the grid cells.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.audio.SleepTimer
import com.draroren.librarian.domain.audio.SleepTimerDurations
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState
import kotlin.text.padStart
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.size

/**
 * Sleep timer dialog content.
 * 
 * @param sleepTimer The sleep timer instance
 * @param onDismiss Callback when the dialog is dismissed
 * @param onStartTimer Callback when a timer duration is selected
 */
@Composable
fun SleepTimerDialog(
    sleepTimer: SleepTimer,
    onDismiss: () -> Unit,
    onStartTimer: (durationMs: Long) -> Unit
) {
    // Collecting the flow as Compose state makes every branch below recompose whenever the timer
    // emits, so the countdown and the active/idle switch stay current without manual refresh.
    val timerState by sleepTimer.timerState.collectAsState()
    // Each cancel call runs inside a coroutine launched from this scope, which is cancelled when
    // the dialog leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Show stop button when timer is active
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Stop button appears only while a timer runs; when idle, the confirm row
                // holds just Close.
                if (timerState.isActive) {
                    TextButton(
                        onClick = { 
                            scope.launch {
                                // onDismiss runs only after cancel returns inside the same
                                // coroutine, so the dialog closes once cancellation has completed.
                                sleepTimer.cancel()
                                onDismiss()
                            }
                        },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        StatusIcon(status = Status.StopSleepTimer)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(stringResource("common_stop"))
                    }
                    // This gap exists only alongside Stop, so an idle dialog has no stray leading
                    // space before Close.
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // Close only dismisses the dialog; a running timer keeps running.
                TextButton(onClick = onDismiss) {
                    Text(stringResource("common_close"))
                }
            }
        },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource("player_sleep_timer"))
                
                // Show cancel icon button in header when timer is active
                if (timerState.isActive) {
                    // Unlike Stop, this header button cancels without calling onDismiss, so the
                    // dialog stays open after cancelling.
                    IconButton(
                        onClick = { 
                            scope.launch {
                                sleepTimer.cancel()
                            }
                        }
                    ) {
                        StatusIcon(status = Status.CancelSleepTimer)
                    }
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Show active timer status if running
                if (timerState.isActive) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = stringResource("sleep_timer_active"),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.primary
                        )
                        
                        // Integer division splits the remaining milliseconds into whole minutes
                        // and leftover seconds, truncating partial seconds; e.g. 125500 ms gives
                        // 125500 / 60000 = 2 minutes and (125500 % 60000) / 1000 = 5500 / 1000 = 5
                        // seconds.
                        val minutes = timerState.remainingTimeMs / 60000
                        val seconds = (timerState.remainingTimeMs % 60000) / 1000
                        // padStart only pads to two digits and never trims, so 2 and 5 become
                        // "02:05", while 100 minutes would show as "100:00"; minutes are never
                        // rolled into hours.
                        val timeLeftText = "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
                        
                        // The countdown switches to the error colour while the timer is fading
                        // out, matching the extra fading-out notice below.
                        Text(
                            text = timeLeftText,
                            style = MaterialTheme.typography.displaySmall,
                            color = if (timerState.isFadingOut)
                                MaterialTheme.colorScheme.error
                            else
                                MaterialTheme.colorScheme.onSurface
                        )
                        
                        if (timerState.isFadingOut) {
                            Text(
                                text = stringResource("sleep_timer_fading_out"),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        
                        // This is a third cancel control with the same effect as the header icon;
                        // it also leaves the dialog open.
                        OutlinedButton(
                            onClick = { 
                                scope.launch {
                                    sleepTimer.cancel()
                                }
                            }
                        ) {
                            StatusIcon(status = Status.CancelSleepTimer)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(stringResource("common_cancel"))
                        }
                    }
                } else {
                    // Show duration selection grid when no timer is running
                    Text(
                        text = stringResource("sleep_timer_select_duration"),
                        style = MaterialTheme.typography.titleSmall
                    )
                    
                    // The fixed 240 dp height gives the lazy grid a bounded size inside the
                    // dialog's column; if there are more durations than fit, they scroll inside
                    // the grid.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.height(240.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each duration value serves as its own item key, so the list must not
                        // contain the same duration twice, because lazy grids reject duplicate
                        // keys. On selection the caller starts the timer first, then the dialog
                        // closes.
                        items(SleepTimerDurations.allDurations, key = { it }) { durationMs ->
                            SleepTimerDurationItem(
                                durationMs = durationMs,
                                onSelected = {
                                    onStartTimer(durationMs)
                                    onDismiss()
                                }
                            )
                        }
                    }
                }
            }
        }
    )
}

/** What a sleep-timer button does, picking its icon. */
enum class Status { CancelSleepTimer, StopSleepTimer }

/**
 * Picks the Stop icon for StopSleepTimer and Close for any other status, drawn at 18 dp with no
 * content description.
 */
@Composable
private fun StatusIcon(status: Status) {
    Icon(
        if (status == Status.StopSleepTimer) Icons.Default.Stop else Icons.Default.Close,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/**
 * One grid cell: a full-width outlined button whose label is the duration formatted by
 * SleepTimerDurations, and which passes clicks to onSelected.
 */
@Composable
private fun SleepTimerDurationItem(durationMs: Long, onSelected: () -> Unit) {
    OutlinedButton(onClick = onSelected, modifier = Modifier.fillMaxWidth()) {
        Text(SleepTimerDurations.formatDuration(durationMs))
    }
}
