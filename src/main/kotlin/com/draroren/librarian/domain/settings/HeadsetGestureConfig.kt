package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * User-configurable headset button gestures.
 *
 * Every field is an enum/int with a default, so defaults apply when a field
 * is missing from the serialized form.
 */
@Serializable
data class HeadsetGestureConfig(
    val singleClick: HeadsetAction = HeadsetAction.TOGGLE_PLAY_PAUSE,
    val doubleClick: HeadsetAction = HeadsetAction.SKIP_FORWARD,
    val tripleClick: HeadsetAction = HeadsetAction.SKIP_BACKWARD,
    val longPress: HeadsetAction = HeadsetAction.START_SLEEP_TIMER,
    /** Dedicated hardware next-button — defaults to seek forward */
    val nextButton: HeadsetAction = HeadsetAction.SKIP_FORWARD,
    /** Dedicated hardware prev-button — defaults to seek backward */
    val prevButton: HeadsetAction = HeadsetAction.SKIP_BACKWARD,
    /** Seconds to skip for SKIP_FORWARD / SKIP_BACKWARD actions */
    val skipSeconds: Int = 30,
    /** Sleep-timer duration used by START_SLEEP_TIMER (minutes) */
    val sleepTimerMinutes: Int = 30,
)
