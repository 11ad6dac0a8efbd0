package com.draroren.librarian.util

/**
 * In DeviceIdProviderImpl the ID ignores the custom name, so renaming keeps the ID.
 */
interface DeviceIdProvider {
    /** Returns a unique identifier for this device. */
    fun getDeviceId(): String

    /** Returns a human-readable name for this device (e.g., "Samsung Galaxy S24"). */
    fun getDeviceName(): String

    /** Allows the user or system to set a custom display name for this device. */
    fun setDeviceName(name: String)
}
