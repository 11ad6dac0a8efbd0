package com.draroren.librarian.ui.screens.settings

// Action requesting the Bluetooth connect permission.
internal class BluetoothPermissionRequest(
    private val permission: BluetoothConnectPermission,
) : () -> Unit {
    /**
     * Lets the permission request be passed wherever a plain () -> Unit is expected.
     */
    override fun invoke() = permission.request()
}
