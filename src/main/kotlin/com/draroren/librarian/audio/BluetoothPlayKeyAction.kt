/*
 * The three outcomes a Bluetooth PLAY key press may resolve to.
 */
package com.draroren.librarian.audio

internal enum class BluetoothPlayKeyAction { IGNORE, RESUME, PAUSE }
