package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

// Pending approval exceptions
class PendingApprovalException(
    statusCode: HttpStatusCode,
    responseBody: String? = null,
    cause: Throwable? = null
) : ApiException(
    responseBody ?: "Account pending admin approval",
    statusCode,
    responseBody,
    cause
)
