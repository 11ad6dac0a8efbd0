package com.draroren.librarian.domain.audio

/**
 * Tracks the source of media events
 */
enum class EventSource {
    /**
     * APP is the default that EventSourceTracker resets to after each consume.
     */
    APP,           // From within the main app
    WIDGET,        // From the mini widget
    MEDIA_CONTROLS, // From Android media controls (notification/headphones)
    BLUETOOTH,     // From Bluetooth button
    AUTOMATION     // From automation/broadcast
}
