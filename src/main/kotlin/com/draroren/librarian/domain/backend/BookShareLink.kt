/*
 * Builds and parses share links naming a book by numeric API id and its API URL; parsing returns
 * null when the link is not a book link or lacks a usable apiId or apiUrl.
 */
package com.draroren.librarian.domain.backend

import com.draroren.librarian.util.decodeUrl

data class BookShareLink(val apiId: Int, val apiUrl: String)

fun bookShareDeepLink(apiId: Int, apiUrl: String): String = "draroren://book?apiId=$apiId&apiUrl=${encodeLinkValue(apiUrl.trim())}"

fun parseBookShareLink(rawValue: String): BookShareLink? {
    val value = rawValue.trim()
    if (!value.substringAfter("://", "").startsWith("book", ignoreCase = true)) return null
    val query = value.substringAfter('?', "")
    if (query.isBlank()) return null
    val params = query.split('&').mapNotNull { part ->
        val key = part.substringBefore('=')
        // A part without '=' maps to an empty value, and toMap keeps the last value of a repeated
        // key.
        if (key.isBlank()) null else key to part.substringAfter('=', "").decodeUrl()
    }.toMap()
    val apiId = params["apiId"]?.toIntOrNull() ?: return null
    val apiUrl = params["apiUrl"]?.takeIf { it.isNotBlank() } ?: return null
    return BookShareLink(apiId, apiUrl)
}
