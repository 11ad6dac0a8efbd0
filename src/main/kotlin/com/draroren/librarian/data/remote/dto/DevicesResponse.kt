/*
 * Wrapper for a devices list that becomes empty when the key is absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DevicesResponse(
    val devices: List<DeviceDto> = emptyList(),
)
