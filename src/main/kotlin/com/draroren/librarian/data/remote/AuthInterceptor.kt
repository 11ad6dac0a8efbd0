package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.util.ApiBaseUrl
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.util.AttributeKey

/** Marks a request to skip app bearer token injection. */
val SkipAppAuthorization = AttributeKey<Boolean>("SkipAppAuthorization")

internal val AppAuthorizationApplied = AttributeKey<Boolean>("AppAuthorizationApplied")

internal fun isAppApiUrl(url: String): Boolean {
    val base = ApiBaseUrl.get()
    // Only the base itself or a path under it counts, so a URL that merely shares the prefix is
    // excluded; a blank base never matches.
    return base.isNotBlank() && (url == base || url.startsWith("$base/"))
}

fun HttpRequestBuilder.skipAppAuthorization() {
    attributes.put(SkipAppAuthorization, true)
}

/**
 * Applies per-file request headers from [DownloadFileInfo.extraHeaders].
 * Skips app bearer auth when [DownloadFileInfo.requiresAuth] is false.
 */
fun HttpRequestBuilder.applyDownloadFileHeaders(file: DownloadFileInfo) {
    for ((name, value) in file.extraHeaders) {
        header(name, value)
    }
    // Extra headers are applied whether or not app auth is skipped.
    if (!file.requiresAuth) {
        skipAppAuthorization()
    }
}

/**
 * Ktor plugin that intercepts all HTTP requests to add authentication tokens
 * and handle token refresh on 401 responses.
 *
 * This interceptor:
 * - Checks token validity BEFORE sending requests
 * - Intercepts requests and adds Authorization header with Bearer token
 * - Automatically refreshes tokens when they're invalid or rejected (401)
 * - Retries the original request with the new token on the SAME HttpClient
 */
class AuthInterceptor(
    private val authViewModel: AuthViewModel,
) {
    /**
     * Force refresh the token when we get a 401 rejection.
     * @return New valid token, or null if refresh failed
     */
    internal suspend fun attemptRefresh(rejectedToken: String): String? {
        return authViewModel.forceRefreshToken(rejectedToken)
    }

    companion object : HttpClientPlugin<Config, AuthInterceptor> {
        override val key: AttributeKey<AuthInterceptor> = AttributeKey("AuthInterceptor")

        override fun prepare(block: Config.() -> Unit): AuthInterceptor {
            // Installing without an AuthViewModel fails here, before any request is sent.
            val config = Config().apply(block)
            return AuthInterceptor(
                authViewModel = config.authViewModel ?: throw IllegalArgumentException("AuthViewModel is required")
            )
        }

        override fun install(plugin: AuthInterceptor, scope: HttpClient) {
            // Set up request modifier to add auth header on REQUEST side (before 401!)
            scope.requestPipeline.intercept(HttpRequestPipeline.State) {
                // Matching is a substring check on the whole URL, so any URL containing "/auth/"
                // or "/login" gets no token here and no retry below.
                val urlString = context.url.toString()

                // Skip auth endpoints
                if (urlString.contains("/auth/") || urlString.contains("/login")) {
                    return@intercept
                }

                // Skip requests explicitly marked to go without app authorization
                if (context.attributes.contains(SkipAppAuthorization)) {
                    return@intercept
                }

                // Requests that carry their own Authorization header keep it,
                // unless they target the app API
                if (context.headers.contains(HttpHeaders.Authorization) && !isAppApiUrl(urlString)) {
                    return@intercept
                }

                // Use getValidToken() which checks expiration before using cached token
                val token = plugin.authViewModel.getValidToken()

                if (token != null) {
                    // Removing first leaves exactly one Authorization value. For app API URLs,
                    // this replaces any header the caller set.
                    context.headers.remove(HttpHeaders.Authorization)
                    context.headers.append(HttpHeaders.Authorization, "Bearer $token")
                    // Mark that we set the Authorization header, so we don't interfere
                    // with requests that set their own
                    context.attributes.put(AppAuthorizationApplied, true)
                    Napier.v("AuthInterceptor: Added Bearer token to request: $urlString")
                } else {
                    // Without a token the request is still sent unauthenticated. This branch only
                    // logs.
                    val currentState = plugin.authViewModel.state.value
                    Napier.w("AuthInterceptor: No token available for request: $urlString")
                    Napier.w("AuthInterceptor: Auth state: isAuthenticated=${currentState.isAuthenticated}, isInitializing=${currentState.isInitializing}, hasError=${currentState.error != null}")
                }
            }

            // Handle 401 responses on the SEND side
            scope.plugin(HttpSend).intercept { request ->
                // First attempt
                val call = execute(request)

                // Check if we got 401 - attempt refresh and retry
                val urlString = request.url.toString()

                // Skip 401 retry for auth endpoints
                if (urlString.contains("/auth/") || urlString.contains("/login")) {
                    return@intercept call
                }

                // Only 401 triggers a refresh. Every other status, including 403, is returned
                // unchanged.
                if (call.response.status != HttpStatusCode.Unauthorized) {
                    return@intercept call
                }

                // Only retry if we actually set a token on this request
                if (!request.attributes.contains(AppAuthorizationApplied)) {
                    // Requests that skipped auth or kept their own header are never refreshed or
                    // retried.
                    return@intercept call
                }

                Napier.d("AuthInterceptor: 401 UNAUTHORIZED - Attempting token refresh")

                // Force refresh the token that was rejected
                val rejectedToken = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ") ?: ""
                // If the request had no Authorization header, an empty string is passed as the
                // rejected token.
                val newToken = plugin.attemptRefresh(rejectedToken)

                return@intercept if (newToken != null) {
                    Napier.d("AuthInterceptor: Token refreshed successfully, retrying request")

                    // Rebuild the original request with the new token and retry
                    val newRequest = HttpRequestBuilder().apply {
                        // The retry is sent through execute and does not pass through the request
                        // pipeline again. That is why the new header is set here explicitly.
                        takeFrom(request)
                        headers.remove(HttpHeaders.Authorization)
                        headers.append(HttpHeaders.Authorization, "Bearer $newToken")
                    }

                    // There is only one retry. Its response is returned as is, even if it is
                    // another 401.
                    execute(newRequest)
                } else {
                    Napier.w("AuthInterceptor: Token refresh failed - user needs to re-authenticate")
                    // When the refresh fails, the caller gets the original 401 response.
                    call
                }
            }
        }
    }

    class Config {
        var authViewModel: AuthViewModel? = null
    }
}
