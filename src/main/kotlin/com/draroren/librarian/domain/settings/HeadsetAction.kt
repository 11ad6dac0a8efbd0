package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/** Actions a headset controller button can be mapped to. */
@Serializable
enum class HeadsetAction {
    /**
     * Entry names are the serialized form, so renaming one breaks decoding of earlier data.
     */
    TOGGLE_PLAY_PAUSE,
    SKIP_FORWARD,
    SKIP_BACKWARD,
    NEXT_CHAPTER,
    PREVIOUS_CHAPTER,
    START_SLEEP_TIMER,
    EXTEND_SLEEP_TIMER,
    CANCEL_SLEEP_TIMER,
    NOTHING,
}
