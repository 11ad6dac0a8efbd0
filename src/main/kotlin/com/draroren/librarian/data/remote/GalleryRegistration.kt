/*
 * Internal serializable name, email and password triple, constructible only within this module.
 */
package com.draroren.librarian.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class GalleryRegistration(
    val name: String,
    val email: String,
    val password: String,
)
