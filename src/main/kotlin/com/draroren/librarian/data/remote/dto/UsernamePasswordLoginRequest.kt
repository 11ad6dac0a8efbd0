/*
 * Login request body for kotlinx.serialization; deviceName goes out as device_name and defaults to
 * "android_client".
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UsernamePasswordLoginRequest(
    val username: String,
    val password: String,
    @SerialName("device_name") val deviceName: String = "android_client"
)
