/*
 * Event kinds that ShakeGestureSignal.emit accepts and its events flow delivers to collectors.
 */
package com.draroren.librarian.domain.sensors

enum class ShakeGestureEvent {
    SHOW_POSITION,
    OPEN_BUG_REPORT
}
