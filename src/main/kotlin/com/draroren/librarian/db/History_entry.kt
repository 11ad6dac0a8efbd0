/*
 * Carries one history record as an immutable value, with each nullable field left null when that
 * detail is absent.
 */
package com.draroren.librarian.db

/**
 * As a data class, equality and hashing compare every field.
 */
data class History_entry(
    val server_key: String,
    val kind: String,
    val direction: String,
    val remote_id: Long,
    val created_at: Long,
    val subject: String?,
    val body: String,
    val counterpart_id: Long?,
    val counterpart_name: String?,
    val book_id: Long?,
    val book_title: String?,
    val read_at: Long?,
    val reaction: String?,
    val reply: String?,
)
