package com.draroren.librarian.ui.screens.goals

/**
 * A sentinel error string. Compare against this constant rather than a copied literal, which could
 * drift and stop matching.
 */
const val GOALS_OFFLINE_ERROR_MARKER = "__goals_offline__"
