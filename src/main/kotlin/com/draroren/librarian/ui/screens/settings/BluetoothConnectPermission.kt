package com.draroren.librarian.ui.screens.settings

// Handles the Bluetooth permission state/request.
interface BluetoothConnectPermission {
    val isGranted: Boolean
    /**
     * request() returns nothing; read isGranted again to learn the outcome.
     */
    fun request()
}
