package com.draroren.librarian.ui.screens.settings

/**
 * Marketing copy for a backend: its name, a description and a list of bullet points.
 */
data class BackendMarketingInfo(
    val name: String,
    val description: String,
    val bullets: List<String>,
)
