/*
 * Serializable email-and-password login body; the device name goes out under the JSON key
 * device_name.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmailPasswordLoginRequest(
    val email: String,
    val password: String,
    @SerialName("device_name") val deviceName: String = "android_client"
)
