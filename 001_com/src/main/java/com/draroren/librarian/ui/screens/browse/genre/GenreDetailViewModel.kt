package com.draroren.librarian.ui.screens.browse.genre

// ── GenreDetailViewModel ──────────────────────────────────────────────────────

private const val PER_PAGE = 24
