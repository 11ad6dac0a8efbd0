package com.draroren.librarian.ui.screens.settings

/**
 * Bluetooth connect permission that is always reported as granted.
 */
internal object AlwaysGranted : BluetoothConnectPermission {
    override val isGranted: Boolean = true
    /**
     * No-op, since isGranted is always true and there is nothing to ask for.
     */
    override fun request() {}
}
