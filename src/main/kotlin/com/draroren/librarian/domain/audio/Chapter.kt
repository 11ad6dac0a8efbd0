/*
 * One chapter by index, title, start and length in milliseconds.
 */
package com.draroren.librarian.domain.audio

data class Chapter(
    val index: Int,
    val title: String,
    val startTimeMs: Long,
    val durationMs: Long
)
