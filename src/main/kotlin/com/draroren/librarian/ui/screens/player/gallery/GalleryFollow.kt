package com.draroren.librarian.ui.screens.player.gallery

/** How the gallery page index maps to playback position. */
enum class GalleryFollow { OFF, POSITION, CHAPTER }
