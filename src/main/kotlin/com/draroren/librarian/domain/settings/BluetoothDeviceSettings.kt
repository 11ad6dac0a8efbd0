package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * Settings for a specific Bluetooth device, including an optional
 * headset gesture configuration.
 */
@Serializable
data class BluetoothDeviceSettings(
    val address: String,
    val displayName: String,
    val autoPlay: Boolean? = null,
    val headsetConfig: HeadsetGestureConfig? = null
)
