package com.draroren.librarian.util

/**
 * Platform detection utility.
 */
object Platform {
    /**
     * Returns the current platform type.
     */
    val current: PlatformType = PlatformType.DESKTOP
}
