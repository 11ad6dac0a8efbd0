package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.DeviceDto
import com.draroren.librarian.data.remote.dto.DevicesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.SyncApiTarget
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class BookApi(
    private val httpClient: HttpClient,
    private val deviceIdProvider: DeviceIdProvider? = null
) {

    internal val client: HttpClient = httpClient

    private val json = Json {
        ignoreUnknownKeys = true
    }

    private fun getDeviceId(): String {
        // Without a provider, every request carries the same fixed placeholder ID.
        return deviceIdProvider?.getDeviceId() ?: "unknown_device"
    }

    private fun getDeviceName(): String {
        return deviceIdProvider?.getDeviceName() ?: "Unknown"
    }

    internal fun HttpRequestBuilder.addDeviceHeaders() {
        header("X-Device-ID", getDeviceId())
        header("X-Device-Name", getDeviceName())
    }

    /** Sync base URL: prefer server-provided URL, else local config ([ApiBaseUrl]). */
    internal fun syncUrl(path: String): String {
        // The server-provided base wins over local config. The path is appended as-is, so any
        // separator slash must come from one side only.
        val base = SyncApiTarget.baseUrl ?: ApiBaseUrl.get()
        return base + path
    }

    /** Adds Bearer auth for sync API. */
    internal fun HttpRequestBuilder.addSyncAuth() {
        // A null or blank token sends no Authorization header at all, rather than an empty "Bearer
        // ".
        SyncApiTarget.authToken?.takeIf { it.isNotBlank() }?.let { token ->
            header(HttpHeaders.Authorization, "Bearer $token")
        }
    }

    /** Get list of all registered devices. */
    suspend fun getDevices(): Result<List<DeviceDto>> {
        return runCatching {
            retryOnFailure {
                val response = client.get(syncUrl("/devices")) {
                    addSyncAuth()
                    addDeviceHeaders()
                }

                // Throwing inside retryOnFailure hands non-2xx replies to its failure handling.
                // runCatching then turns the last failure into Result.failure.
                if (!response.status.isSuccess()) {
                    throw response.toApiException()
                }

                val devicesResponse: DevicesResponse = response.body()
                devicesResponse.devices
            }
        }
    }

}
