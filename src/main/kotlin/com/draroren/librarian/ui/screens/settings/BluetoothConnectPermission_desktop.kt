/*
 * Supplies the desktop Bluetooth connect permission by returning the AlwaysGranted object.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.Composable

@Composable
fun rememberBluetoothConnectPermission(): BluetoothConnectPermission = AlwaysGranted
