package com.draroren.librarian.util

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import kotlinx.serialization.json.Json

/**
 * HTTP engine for the shared clients; desktop uses CIO like its other clients.
 */
fun createHttpEngine(): HttpClientEngine = CIO.create()

/**
 * Json for network and sync payloads: single-line, tolerant of unknown keys, omits nulls.
 */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
val compactJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    explicitNulls = false
}
