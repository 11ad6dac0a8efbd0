package com.draroren.librarian.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Replay30
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious

import com.draroren.librarian.ui.util.getString

/**
 * Factory functions for constructing [PlayerControlButton] definitions.
 */
object PlayerButtons {
    /**
     * Builds a previous-chapter control button.
     *
     * @param onClick Callback for the button tap.
     */
    fun previousChapter(onClick: () -> Unit) = PlayerControlButton(
        icon = Icons.Default.SkipPrevious,
        contentDescription = getString("player_cd_prev_chapter"),
        onClick = onClick
    )

    /**
     * Builds a next-chapter control button.
     *
     * @param onClick Callback for the button tap.
     */
    fun nextChapter(onClick: () -> Unit) = PlayerControlButton(
        icon = Icons.Default.SkipNext,
        contentDescription = getString("player_cd_next_chapter"),
        onClick = onClick
    )

    /**
     * Builds the 30-second rewind button with long-press support.
     *
     * @param onTap Callback for a single tap.
     * @param onLongPressStart Callback when a long press starts.
     * @param onLongPressEnd Callback when a long press ends.
     */
    fun rewind30(
        onTap: () -> Unit,
        onLongPressStart: () -> Unit,
        onLongPressEnd: () -> Unit
    ) = PlayerControlButton(
        icon = Icons.Default.Replay30,
        contentDescription = getString("player_cd_skip_backward", 30),
        onClick = onTap,
        onLongPressStart = onLongPressStart,
        onLongPressEnd = onLongPressEnd,
        showLabel = true
    )

    /**
     * Builds the 30-second forward button with long-press support.
     *
     * @param onTap Callback for a single tap.
     * @param onLongPressStart Callback when a long press starts.
     * @param onLongPressEnd Callback when a long press ends.
     */
    fun forward30(
        onTap: () -> Unit,
        onLongPressStart: () -> Unit,
        onLongPressEnd: () -> Unit
    ) = PlayerControlButton(
        icon = Icons.Default.Forward30,
        contentDescription = getString("player_cd_skip_forward", 30),
        onClick = onTap,
        onLongPressStart = onLongPressStart,
        onLongPressEnd = onLongPressEnd,
        showLabel = true
    )

    /**
     * Builds a 10-second rewind button.
     *
     * @param onClick Callback for the button tap.
     * @param showLabel Whether to show the duration label.
     */
    fun rewind10s(onClick: () -> Unit, showLabel: Boolean = false) = PlayerControlButton(
        icon = Icons.Default.Replay10,
        contentDescription = getString("player_cd_skip_backward", 10),
        onClick = onClick,
        label = if (showLabel) "10s" else null
    )

    /**
     * Builds a 10-second forward button.
     *
     * @param onClick Callback for the button tap.
     * @param showLabel Whether to show the duration label.
     */
    fun forward10s(onClick: () -> Unit, showLabel: Boolean = false) = PlayerControlButton(
        icon = Icons.Default.Forward10,
        contentDescription = getString("player_cd_skip_forward", 10),
        onClick = onClick,
        label = if (showLabel) "10s" else null
    )

    /**
     * Builds a 1-minute rewind button.
     *
     * @param onClick Callback for the button tap.
     * @param showLabel Whether to show the duration label.
     */
    fun rewind1m(onClick: () -> Unit, showLabel: Boolean = false) = PlayerControlButton(
        icon = Icons.Default.FastRewind,
        contentDescription = getString("player_cd_skip_backward", 60),
        onClick = onClick,
        label = if (showLabel) "1m" else null
    )

    /**
     * Builds a 1-minute forward button.
     *
     * @param onClick Callback for the button tap.
     * @param showLabel Whether to show the duration label.
     */
    fun forward1m(onClick: () -> Unit, showLabel: Boolean = false) = PlayerControlButton(
        icon = Icons.Default.FastForward,
        contentDescription = getString("player_cd_skip_forward", 60),
        onClick = onClick,
        label = if (showLabel) "1m" else null
    )

    /**
     * Builds a 10-minute rewind button.
     *
     * @param onClick Callback for the button tap.
     * @param showLabel Whether to show the duration label.
     */
    fun rewind10m(onClick: () -> Unit, showLabel: Boolean = false) = PlayerControlButton(
        icon = Icons.Default.FastRewind,
        contentDescription = getString("player_cd_skip_backward", 600),
        onClick = onClick,
        label = if (showLabel) "10m" else null
    )

    /**
     * Builds a 10-minute forward button.
     *
     * @param onClick Callback for the button tap.
     * @param showLabel Whether to show the duration label.
     */
    fun forward10m(onClick: () -> Unit, showLabel: Boolean = false) = PlayerControlButton(
        icon = Icons.Default.FastForward,
        contentDescription = getString("player_cd_skip_forward", 600),
        onClick = onClick,
        label = if (showLabel) "10m" else null
    )
}
