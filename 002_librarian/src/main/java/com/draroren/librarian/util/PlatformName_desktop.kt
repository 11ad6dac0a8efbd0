package com.draroren.librarian.util

/**
 * This is a fixed identifier for the desktop target.
 */
actual fun getPlatformName(): String = "desktop"
