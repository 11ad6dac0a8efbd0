package com.draroren.librarian.util

/**
 * Platform type enumeration.
 */
enum class PlatformType {
    /**
     * Platform.current is fixed to DESKTOP in this source set.
     */
    ANDROID,
    IOS,
    DESKTOP
}
