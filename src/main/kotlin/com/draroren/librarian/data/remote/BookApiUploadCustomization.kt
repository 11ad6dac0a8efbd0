/*
 * Uploads a customization for a skin to the skins service and decodes the server's reply. An image
 * is sent as a multipart form with a file part, and any other kind is sent as a JSON body.
 * BookApi.uploadCustomization calls this inside its retry wrapper and turns the outcome into a
 * Result.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.CustomizationUploadResponse
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun BookApi.performUploadCustomization(
    type: String,
    imageBytes: ByteArray?,
    skinId: String,
    visibility: String,
    value: String?,
): CustomizationUploadResponse {
    // The multipart branch runs only when type is exactly "image" and bytes are given; an "image"
    // type without bytes goes to the JSON branch instead.
    val response: HttpResponse = if (type == "image" && imageBytes != null) {
        val url = "${SkinsBaseUrl.get()}/skins/$skinId/customizations"
        client.submitFormWithBinaryData(
            url = url,
            formData = formData {
                append("type", type)
                append("visibility", visibility)
                append(
                    key = "file",
                    value = imageBytes,
                    headers = Headers.build {
                        // Every file part is labelled as a PNG under a fixed file name, whatever
                        // the bytes actually hold.
                        append(HttpHeaders.ContentType, ContentType.Image.PNG.toString())
                        append(HttpHeaders.ContentDisposition, "filename=customization.png")
                    },
                )
            },
        )
    } else {
        val url = "${SkinsBaseUrl.get()}/skins/$skinId/customizations"
        client.post(url) {
            contentType(ContentType.Application.Json)
            // A null value is still put in the map, so the key stays in the body.
            setBody(mapOf("type" to type, "visibility" to visibility, "value" to value))
        }
    }
    // Throwing here lets the caller's retry wrapper see the failure.
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
