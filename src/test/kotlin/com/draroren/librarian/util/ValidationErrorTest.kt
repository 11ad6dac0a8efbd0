/*
 * Checks how the error helpers read server replies. extractFirstValidationError takes the first
 * message from a field map or an object list, falls back to an error string, and gives null for
 * broken or blank bodies. classifyUserError is expected to class an unreadable sign-in reply as
 * invalid input.
 */
package com.draroren.librarian.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ValidationErrorTest {
    @Test
    fun signInErrorShowsTheServersFirstFieldMessage() {
        val body = """{"errors":{"email":["The email has already been taken."],"password":["Too short."]}}"""
        assertEquals("The email has already been taken.", extractFirstValidationError(body))
        // With an empty message, the error field's text is returned.
        assertEquals("Invalid credentials", extractFirstValidationError("""{"message":"","error":"Invalid credentials"}"""))
    }

    @Test
    fun errorsListedAsObjectsGiveTheFirstMessage() {
        val body = """{"errors":[{"field":"email","message":"The email has already been taken."}]}"""
        assertEquals("The email has already been taken.", extractFirstValidationError(body))
    }

    @Test
    fun anUnreadableSignInReplyIsNotCalledAWrongPassword() {
        val error = SerializationException("Failed to parse successful login response")
        assertEquals(UserErrorKind.INVALID_INPUT, classifyUserError(error, UserErrorContext.SIGN_IN))
    }

    @Test
    fun malformedOrEmptyBodiesGiveNoMessage() {
        // A truncated JSON body and a whitespace-only body both give null rather than throwing.
        assertNull(extractFirstValidationError("""{"message": """))
        assertNull(extractFirstValidationError("   "))
    }
}
