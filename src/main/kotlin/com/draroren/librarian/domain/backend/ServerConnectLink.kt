/*
 * Turns connection links into backend settings and builds such links from configs. A raw string
 * goes through parseBackendConnectLink, which reads query parameters under several alias keys and
 * takes the backend type from an explicit hint or infers it. toBackendConfig then checks the
 * required fields, and applyBackendConnectLink stores the result. Website handoff URLs carry the
 * link either inline in their fragment or as an id whose payload is fetched over HTTP.
 * generateConnectLink goes the other way, wrapping an escaped deep link in a handoff URL fragment.
 */
package com.draroren.librarian.domain.backend

import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.decodeUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * firstValue tries these keys in set order, so an earlier alias wins when a link carries several
 * of them.
 */
private val serverUrlKeys = setOf("apiUrl", "api_url", "url", "server", "serverUrl", "server_url", "baseUrl", "base_url")
private val backendTypeKeys = setOf("backend", "backendType", "backend_type", "service", "type")
private val usernameKeys = setOf("username", "user", "userName", "user_name")
private val emailKeys = setOf("email", "accountEmail", "account_email")
/**
 * "token" is also a magic-token alias, and parseBackendConnectLink drops it from this set when a
 * magic token is present.
 */
private val authTokenKeys = setOf("authToken", "auth_token", "token", "jwt", "jwtToken", "jwt_token", "bearerToken", "bearer_token")
private val apiTokenKeys = setOf("apiToken", "api_token", "accessToken", "access_token")
private val plexTokenKeys = setOf("plexToken", "plex_token", "xPlexToken", "x_plex_token", "X-Plex-Token")
/**
 * "accessToken" is also an apiTokenKeys alias, so one parameter fills both apiToken and
 * jellyfinToken; the backend type decides which one is used.
 */
private val jellyfinTokenKeys = setOf("jellyfinToken", "jellyfin_token", "accessToken", "access_token")
private val jellyfinUserIdKeys = setOf("jellyfinUserId", "jellyfin_user_id", "userId", "user_id")
private val libraryKeyKeys = setOf("libraryKey", "library_key", "sectionKey", "section_key")
private val libraryIdKeys = setOf("libraryId", "library_id")
private val folderIdKeys = setOf("folderId", "folder_id", "driveFolderId", "drive_folder_id")
private val folderPathKeys = setOf("folderPath", "folder_path", "path", "bookFolderPath", "book_folder_path")
private val labelKeys = setOf("label", "folderLabel", "folder_label", "name")
private val otpCodeKeys = setOf("otp", "otpCode", "otp_code")
private val magicTokenKeys = setOf("magicToken", "magic_token", "token")

/**
 * A server link only updates the API URL, and returns even when serverUrl is null. Any other type
 * is converted, then replaces the stored backend of the same type or is added as a new one.
 */
suspend fun SettingsManager.applyBackendConnectLink(link: BackendConnectLink) {
    if (link.backendType == BackendType.DRAROREN_SERVER) {
        link.serverUrl?.let { updateApiUrl(it) }
        return
    }
    val config = link.toBackendConfig() ?: return
    // Only the first stored backend with a matching type is replaced.
    val existing = settings.value.connectedBackends.firstOrNull { it.type == config.type }
    if (existing == null) {
        addBackend(config)
    } else {
        // Keeping the existing id makes the update overwrite that entry instead of creating a
        // duplicate.
        updateBackend(config.copyWithId(existing.id))
    }
}

/**
 * Returns null when a required field is missing. Audiobookshelf and Plex need serverUrl plus their
 * token, Jellyfin also needs the user id, Dropbox and Drive need apiToken, and Lite needs only
 * serverUrl. Optional strings default to empty. Example: a Plex link with serverUrl but no
 * plexToken gives null.
 */
fun BackendConnectLink.toBackendConfig(): BackendConfig? = when (backendType) {
    BackendType.DRAROREN_SERVER -> serverUrl?.let { DraroRenServerConfig(apiUrl = it) }
    BackendType.AUDIOBOOKSHELF -> serverUrl
        ?.takeIf { apiToken != null }
        ?.let { AudiobookshelfConfig(serverUrl = it, apiToken = apiToken.orEmpty(), libraryId = libraryId.orEmpty()) }
    BackendType.DROPBOX -> apiToken?.let { DropboxConfig(accessToken = it, accountEmail = email.orEmpty(), bookFolderPath = folderPath) }
    BackendType.DRAROREN_LITE -> serverUrl?.let { DraroRenLiteConfig(serverUrl = it, authToken = authToken.orEmpty()) }
    BackendType.PLEX -> serverUrl
        ?.takeIf { plexToken != null }
        ?.let { PlexConfig(serverUrl = it, plexToken = plexToken.orEmpty(), libraryKey = libraryKey.orEmpty()) }
    BackendType.JELLYFIN -> serverUrl
        ?.takeIf { jellyfinToken != null && jellyfinUserId != null }
        ?.let {
            JellyfinConfig(
                serverUrl = it,
                accessToken = jellyfinToken.orEmpty(),
                userId = jellyfinUserId.orEmpty(),
                libraryId = libraryId.orEmpty(),
            )
        }
    BackendType.GOOGLE_DRIVE -> apiToken?.let { GoogleDriveConfig(accessToken = it, accountEmail = email.orEmpty(), bookFolderDriveId = folderId) }
    // A link never produces a local-folder backend, and an unknown type gives no config.
    BackendType.LOCAL_FOLDER -> null
    null -> null
}

/**
 * Returns null for blank input, or when neither a type, a server URL, a magic token nor any query
 * parameter is found.
 */
fun parseBackendConnectLink(rawValue: String): BackendConnectLink? {
    val value = rawValue.trim()
    if (value.isBlank()) return null

    val query = queryParameters(value)
    // An explicit backend parameter overrides anything inferred from the scheme, host or
    // parameters.
    val hinted = backendTypeFromValue(firstValue(query, backendTypeKeys))
    val backendType = hinted ?: inferBackendType(value, query)

    val magicLink = magicHttpLinkParts(value)
    val magicTokenFromDeepLink = if (isDrarorenMagicDeepLink(value)) {
        firstValue(query, magicTokenKeys)
    } else {
        null
    }
    val magicLinkToken = magicLink?.second ?: magicTokenFromDeepLink
    // "token" belongs to the magic link when one is present
    val standaloneAuthToken = if (magicLinkToken != null) {
        // This stops the magic token from also becoming authToken, while jwt and the other aliases
        // still count.
        firstValue(query, authTokenKeys - "token")
    } else {
        firstValue(query, authTokenKeys)
    }

    // A server parameter is used only if it starts with "http", which also covers https, and its
    // trailing slashes are removed. Otherwise the magic link base is used, and otherwise the input
    // itself if it is a plain http(s) URL. A draroren deep link without such a parameter gets no
    // server URL.
    val serverUrl = firstValue(query, serverUrlKeys)
        ?.takeIf { it.startsWith("http") }
        ?.trimEnd('/')
        ?: magicLink?.first
        ?: value.directHttpUrl()

    // Any query parameter at all, even an unrecognised one, lets a link through with all other
    // fields null.
    if (backendType == null && serverUrl == null && magicLinkToken == null && query.isEmpty()) {
        return null
    }

    return BackendConnectLink(
        backendType = backendType,
        serverUrl = serverUrl,
        username = firstValue(query, usernameKeys),
        email = firstValue(query, emailKeys),
        authToken = standaloneAuthToken,
        apiToken = firstValue(query, apiTokenKeys),
        plexToken = firstValue(query, plexTokenKeys),
        jellyfinToken = firstValue(query, jellyfinTokenKeys),
        jellyfinUserId = firstValue(query, jellyfinUserIdKeys),
        libraryKey = firstValue(query, libraryKeyKeys),
        libraryId = firstValue(query, libraryIdKeys),
        folderId = firstValue(query, folderIdKeys),
        folderPath = firstValue(query, folderPathKeys),
        label = firstValue(query, labelKeys),
        otpToken = magicLinkToken,
        otpCode = firstValue(query, otpCodeKeys),
    )
}

fun parseServerConnectUrl(rawValue: String): String? {
    val link = parseBackendConnectLink(rawValue) ?: return null
    return link.serverUrl.takeIf { link.backendType == null || link.backendType == BackendType.DRAROREN_SERVER }
}

/**
 * The backend hint makes parseBackendConnectLink type this link as DRAROREN_SERVER and read apiUrl
 * back as its server URL.
 */
fun serverConnectDeepLink(apiUrl: String): String =
    "draroren://connect/server?backend=draroren_server&apiUrl=${encodeLinkValue(apiUrl.trim())}"

/**
 * An inline fragment payload is tried first. Otherwise the id is fetched from
 * /app/connect/handoffs/{id} on the handoff host, and the string field "payload" of the JSON reply
 * is parsed. HTTP errors and a reply that is not a JSON object propagate as exceptions.
 */
suspend fun resolveConnectionHandoff(rawValue: String, httpClient: HttpClient): BackendConnectLink? {
    parseConnectionHandoffPayload(rawValue)?.let { return it }

    val id = connectionHandoffId(rawValue) ?: return null
    val url = "https://$CONNECTION_HANDOFF_HOST$appConnectHandoffsPath/$id"
    val body: String = httpClient.get(url).body()
    return Json.parseToJsonElement(body).jsonObject["payload"]?.jsonPrimitive?.content?.let(::parseBackendConnectLink)
}

fun parseConnectionHandoffPayload(rawValue: String): BackendConnectLink? {
    if (!rawValue.isConnectionHandoffUrl()) return null
    // Prefixing "?" lets queryParameters split the fragment like a query. Without a '#' the map is
    // empty and the result is null.
    val payload = firstValue(queryParameters("?${rawValue.substringAfter('#', "")}"), setOf("payload"))
        ?: return null
    return parseBackendConnectLink(payload)
}

fun connectionHandoffId(rawValue: String): String? {
    if (!rawValue.isConnectionHandoffUrl()) return null
    val withoutScheme = rawValue.substringAfter("://", "")
    val path = withoutScheme.substringAfter('/', "")
        .substringBefore('?')
        .substringBefore('#')
    if (!path.startsWith("app/connect/")) return null
    return path.removePrefix("app/connect/")
        .substringBefore('/')
        .takeIf { it.isNotBlank() }
}

/**
 * Only the host and path prefix after "://" are compared, case-sensitively; the scheme itself is
 * not checked.
 */
private fun String.isConnectionHandoffUrl(): Boolean {
    val withoutScheme = substringAfter("://", "")
    return withoutScheme.startsWith("$CONNECTION_HANDOFF_HOST$CONNECTION_HANDOFF_PATH")
}

/**
 * For draroren schemes only the host decides, and a null result never falls through to the
 * parameter heuristics. For other URLs, parameters are checked in priority order. Example:
 * libraryId plus a Jellyfin token but no user id gives AUDIOBOOKSHELF.
 */
private fun inferBackendType(value: String, query: Map<String, List<String>>): BackendType? {
    val scheme = value.substringBefore("://", "")
    val withoutScheme = value.substringAfter("://", "")
    val host = withoutScheme.substringBefore('/').substringBefore('?')
    val path = withoutScheme.substringAfter('/', "").substringBefore('?')

    if (scheme.startsWith("draroren", ignoreCase = true)) {
        when {
            host.equals("server", ignoreCase = true) -> return BackendType.DRAROREN_SERVER
            host.equals("lite", ignoreCase = true) -> return BackendType.DRAROREN_LITE
            host.equals("connect", ignoreCase = true) -> {
                val connectType = path.substringBefore('/')
                return backendTypeFromValue(connectType)
            }
            else -> return null
        }
    }

    return when {
        firstValue(query, jellyfinTokenKeys) != null && firstValue(query, jellyfinUserIdKeys) != null -> BackendType.JELLYFIN
        firstValue(query, plexTokenKeys) != null -> BackendType.PLEX
        firstValue(query, libraryKeyKeys) != null -> BackendType.PLEX
        firstValue(query, libraryIdKeys) != null -> BackendType.AUDIOBOOKSHELF
        firstValue(query, folderIdKeys) != null -> BackendType.GOOGLE_DRIVE
        // Dropbox is inferred only when a folder path and an API token appear together.
        firstValue(query, folderPathKeys) != null && firstValue(query, apiTokenKeys) != null -> BackendType.DROPBOX
        else -> null
    }
}

/**
 * Example: " google drive " is trimmed, its spaces and dashes become underscores and it is
 * uppercased, giving "GOOGLE_DRIVE". Unknown names and LOCAL_FOLDER give null.
 */
private fun backendTypeFromValue(value: String?): BackendType? {
    val normalized = value?.trim()
        ?.replace("-", "_")
        ?.replace(" ", "_")
        ?.uppercase()
        ?: return null
    return when (normalized) {
        "SERVER", "DRAROREN", "DRAROREN_SERVER" -> BackendType.DRAROREN_SERVER
        "LITE", "DRAROREN_LITE" -> BackendType.DRAROREN_LITE
        "AUDIOBOOKSHELF", "ABS" -> BackendType.AUDIOBOOKSHELF
        "PLEX" -> BackendType.PLEX
        "JELLYFIN" -> BackendType.JELLYFIN
        "DRIVE", "GOOGLE_DRIVE", "GOOGLEDRIVE" -> BackendType.GOOGLE_DRIVE
        "DROPBOX" -> BackendType.DROPBOX
        else -> null
    }
}

/**
 * The path is kept; only the text from the first '?' onward and trailing slashes are removed.
 */
private fun String.directHttpUrl(): String? {
    if (!startsWith("http://") && !startsWith("https://")) return null
    return substringBefore('?').trimEnd('/')
}

/**
 * The marker is matched case-insensitively and must come after the scheme. Everything before it
 * becomes the server URL.
 */
private fun magicHttpLinkParts(value: String): Pair<String, String>? {
    if (!value.startsWith("http://") && !value.startsWith("https://")) return null
    val markerIndex = value.indexOf(MAGIC_PATH_MARKER, ignoreCase = true)
    if (markerIndex <= 0) return null
    if (!value.substring(0, markerIndex).contains("://")) return null
    val serverUrl = value.substring(0, markerIndex).trimEnd('/')
    // The token is the first path segment after the marker, with any query removed.
    val token = value.substring(markerIndex + MAGIC_PATH_MARKER.length)
        .substringBefore('?')
        .substringBefore('/')
        .trim()
    if (serverUrl.isBlank() || token.isBlank()) return null
    return serverUrl to token
}

/**
 * Matches draroren-scheme links to auth/magic. The token itself is read from the magic-token query
 * keys.
 */
private fun isDrarorenMagicDeepLink(value: String): Boolean {
    val scheme = value.substringBefore("://", "")
    if (!scheme.startsWith("draroren", ignoreCase = true)) return false
    val withoutScheme = value.substringAfter("://", "")
    val host = withoutScheme.substringBefore('/').substringBefore('?')
    val pathSegment = withoutScheme.substringAfter('/', "").substringBefore('?').substringBefore('/')
    return host.equals("auth", ignoreCase = true) && pathSegment.equals("magic", ignoreCase = true)
}

/**
 * Parts with a blank key are skipped, and a part without '=' maps to an empty value. Repeated keys
 * keep their values in order.
 */
private fun queryParameters(value: String): Map<String, List<String>> {
    val query = value.substringAfter('?', "")
    if (query.isBlank()) return emptyMap()

    return query.split('&')
        .mapNotNull { part ->
            val key = part.substringBefore('=').decodeUrl().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            key to part.substringAfter('=', "").decodeUrl()
        }
        .groupBy({ it.first }, { it.second })
}

/**
 * Blank values are skipped, so "token=&jwt=x" falls through to "x".
 */
private fun firstValue(query: Map<String, List<String>>, keys: Set<String>): String? =
    keys.firstNotNullOfOrNull { key ->
        query[key]?.firstOrNull { it.isNotBlank() }
    }

private const val CONNECTION_HANDOFF_HOST = "www.connect-handoff.example"
private const val CONNECTION_HANDOFF_PATH = "/app/connect"
private const val MAGIC_PATH_MARKER = "/auth/magic/"

/**
 * This is the fetch path for handoff ids, which is separate from the path that generated links
 * point to.
 */
private val appConnectHandoffsPath: String
    get() = "$CONNECTION_HANDOFF_PATH/handoffs"

/**
 * Encodes a [BackendConfig] as a deep link carried in the fragment of a website handoff URL.
 */
fun generateConnectLink(config: BackendConfig): String {
    // Each host path names the backend, so inferBackendType recognises the link even without a
    // hint. Drive and Dropbox send their token as accessToken, an apiTokenKeys alias. A null
    // folder becomes an empty value, which firstValue reads back as null.
    val deepLink = when (config) {
        is DraroRenServerConfig ->
            "draroren://connect/server?backend=draroren_server&apiUrl=${encodeLinkValue(config.apiUrl)}"
        is DraroRenLiteConfig ->
            "draroren://connect/lite?backend=draroren_lite&serverUrl=${encodeLinkValue(config.serverUrl)}&authToken=${encodeLinkValue(config.authToken)}"
        is AudiobookshelfConfig ->
            "draroren://connect/audiobookshelf?serverUrl=${encodeLinkValue(config.serverUrl)}&apiToken=${encodeLinkValue(config.apiToken)}&libraryId=${encodeLinkValue(config.libraryId)}"
        is PlexConfig ->
            "draroren://connect/plex?serverUrl=${encodeLinkValue(config.serverUrl)}&plexToken=${encodeLinkValue(config.plexToken)}&libraryKey=${encodeLinkValue(config.libraryKey)}"
        is JellyfinConfig ->
            "draroren://connect/jellyfin?serverUrl=${encodeLinkValue(config.serverUrl)}&jellyfinToken=${encodeLinkValue(config.accessToken)}&jellyfinUserId=${encodeLinkValue(config.userId)}&libraryId=${encodeLinkValue(config.libraryId)}"
        is GoogleDriveConfig ->
            "draroren://connect/google-drive?accessToken=${encodeLinkValue(config.accessToken)}&folderId=${encodeLinkValue(config.bookFolderDriveId ?: "")}&email=${encodeLinkValue(config.accountEmail)}"
        is DropboxConfig ->
            "draroren://connect/dropbox?accessToken=${encodeLinkValue(config.accessToken)}&folderPath=${encodeLinkValue(config.bookFolderPath ?: "")}&email=${encodeLinkValue(config.accountEmail)}"
    }
    // The deep link's own ?, & and = are escaped so the fragment holds one payload parameter. Its
    // inner % escapes become %25, keeping one layer of escaping for each level of parsing.
    return "https://$CONNECTION_HANDOFF_HOST$CONNECTION_HANDOFF_PATH#payload=${encodeLinkValue(deepLink)}"
}

/**
 * Minimal URL-safe encoding for characters that have special meaning inside a
 * query string and appear in typical server URLs / base-64 tokens.
 */
fun encodeLinkValue(value: String): String = value
    .replace("%", "%25")
    .replace(":", "%3A")
    .replace("/", "%2F")
    .replace("?", "%3F")
    .replace("&", "%26")
    .replace("=", "%3D")
    .replace("#", "%23")
