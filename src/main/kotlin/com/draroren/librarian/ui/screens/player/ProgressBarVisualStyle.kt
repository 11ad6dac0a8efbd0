package com.draroren.librarian.ui.screens.player

/**
 * Visual style for the progress bar.
 */
enum class ProgressBarVisualStyle { WAVY, MARKER, WAVEFORM, SLIDER }
