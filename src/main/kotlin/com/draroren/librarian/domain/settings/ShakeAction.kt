/*
 * Lists the actions selectable for a shake, serialized by name through kotlinx.serialization.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ShakeAction {
    SMART,
    EXTEND_SLEEP_TIMER,
    PAUSE_PLAY,
    SHOW_POSITION,
    START_SLEEP_TIMER,
    REPORT_BUG,
}
