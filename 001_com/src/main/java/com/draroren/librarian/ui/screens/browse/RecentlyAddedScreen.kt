package com.draroren.librarian.ui.screens.browse

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.draroren.librarian.ui.util.stringResource

/**
 * Top-level lambdas are single shared instances, so slots receive the same object on every
 * recomposition.
 */
private val recentlyAddedTitle: @Composable () -> Unit = { Text(stringResource("recently_added")) }
private val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back")) }
