/*
 * Fetches the community server's capabilities with a single GET to /health/capabilities under the
 * API's base URL, and decodes the reply into a CommunityCapabilitiesDto.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CommunityCapabilitiesDto
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.isSuccess

class CommunityCapabilitiesRequest(
    private val api: CommunityApi,
) {
    suspend operator fun invoke(): CommunityCapabilitiesDto {
        val response = api.httpClient.get {
            url("${api.baseUrl()}/health/capabilities")
        }
        // Any status outside 2xx, such as 404, throws here before decoding is tried.
        if (!response.status.isSuccess()) throw response.toApiException()
        return response.body()
    }
}
