/*
 * Picks between a standard Material3 Scaffold and a landscape layout with a side navigation rail,
 * based on orientation and the landscape navigation position read from SettingsManager. The
 * side-rail layout puts the top bar full width on a primary-coloured background. Below it, a row
 * holds the rail on the chosen side and a Surface, clipped by landscapeCurveShape, that wraps an
 * inner Scaffold. Settings are collected as state, so changing the position recomposes and can
 * switch between the two layouts.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.ui.LandscapeNavPosition
import com.draroren.librarian.ui.navigation.LocalNavController
import com.draroren.librarian.ui.navigation.SideNavigationRail
import com.draroren.librarian.ui.theme.UiDimens
import com.draroren.librarian.ui.util.isLandscape
import org.koin.compose.koinInject

/**
 * Returns a [Shape] that rounds only the top corner on the side of the
 * side navigation rail; flat in portrait or when no side rail is shown.
 */
@Composable
fun landscapeCurveShape(landscape: Boolean): Shape {
    // Portrait returns before the settings are read, so the injection and collection only run in
    // landscape.
    if (!landscape) return RoundedCornerShape(0.dp)
    val settingsManager = koinInject<SettingsManager>()
    // Collecting as state makes the returned shape update when the navigation position changes.
    val settings by settingsManager.settings.collectAsState()
    
    // With LEFT, only topStart is rounded; that is the corner next to a rail composed before the
    // surface in the row.
    return when (settings.playerUIConfiguration.getLandscapeNavPosition()) {
        LandscapeNavPosition.LEFT -> RoundedCornerShape(
            topStart = UiDimens.curveRadius, topEnd = 0.dp, 
            bottomEnd = 0.dp, bottomStart = 0.dp
        )
        LandscapeNavPosition.RIGHT -> RoundedCornerShape(
            topStart = 0.dp, topEnd = UiDimens.curveRadius, 
            bottomEnd = 0.dp, bottomStart = 0.dp
        )
        // Neither of these positions shows a side rail, so there is no corner to curve.
        LandscapeNavPosition.BOTTOM, LandscapeNavPosition.HIDDEN -> RoundedCornerShape(0.dp)
    }
}

/**
 * An adaptive [Scaffold] that, in landscape with a side navigation position,
 * places a side navigation rail next to a curved content surface.
 *
 * If [applyLandscapeCurve] is set to `false`, the content surface keeps
 * flat, rectangular corners in landscape mode.
 */
@Composable
fun LibrarianScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    floatingActionButtonPosition: FabPosition = FabPosition.End,
    containerColor: Color = MaterialTheme.colorScheme.background,
    contentColor: Color = contentColorFor(containerColor),
    tonalElevation: Dp = 0.dp,
    contentWindowInsets: WindowInsets = ScaffoldDefaults.contentWindowInsets,
    applyLandscapeCurve: Boolean = true,
    content: @Composable (PaddingValues) -> Unit
) {
    val landscape = isLandscape()
    
    // When the curve is disabled, corners stay flat even while the side rail is shown.
    val shape = if (applyLandscapeCurve) {
        landscapeCurveShape(landscape)
    } else {
        RoundedCornerShape(0.dp)
    }
    
    // The same settings source as landscapeCurveShape is used, so the curved corner and the rail
    // side follow the same position value.
    val settingsManager = koinInject<SettingsManager>()
    val settings by settingsManager.settings.collectAsState()
    val landscapeNavPosition = settings.playerUIConfiguration.getLandscapeNavPosition()

    // For example, landscape with RIGHT gives true, while portrait with LEFT gives false and falls
    // through to the standard Scaffold.
    val showSideRail = landscape && 
        landscapeNavPosition != LandscapeNavPosition.BOTTOM && 
        landscapeNavPosition != LandscapeNavPosition.HIDDEN

    if (showSideRail) {
        // This may be null; the rail is then skipped, but the surface layout is still used.
        val navController = LocalNavController.current

        // The primary background shows through behind the Surface's rounded corner, matching the
        // top bar box and the rail area.
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.primary)
        ) {
            Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary)) {
                topBar()
            }
            // Taking weight 1 gives the row all the height left under the top bar.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                // Composed before the Surface, so the rail sits at the row's start; it pads only
                // its own outer side and the bottom.
                if (landscapeNavPosition == LandscapeNavPosition.LEFT && navController != null) {
                    SideNavigationRail(
                        modifier = Modifier.windowInsetsPadding(
                            WindowInsets.safeDrawing.only(
                                WindowInsetsSides.Left + WindowInsetsSides.Bottom
                            )
                        ),
                        navController = navController
                    )
                }
                
                // With the curve on, the Surface pads the safe-drawing inset on the side away from
                // the rail plus the bottom. Without it, no inset padding is added here, and only
                // the inner Scaffold's contentWindowInsets applies.
                val surfaceModifier = if (applyLandscapeCurve) {
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.only(
                                if (landscapeNavPosition == LandscapeNavPosition.LEFT) {
                                    // The left rail already consumes the left inset, so the
                                    // surface takes the right one.
                                    WindowInsetsSides.Right + WindowInsetsSides.Bottom
                                } else {
                                    // Only RIGHT reaches this branch, since BOTTOM and HIDDEN
                                    // never show the side rail.
                                    WindowInsetsSides.Left + WindowInsetsSides.Bottom
                                }
                            )
                        )
                } else {
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                }
                
                Surface(
                    modifier = surfaceModifier,
                    shape = shape,
                    color = containerColor,
                    contentColor = contentColor,
                    tonalElevation = tonalElevation
                ) {
                    // No topBar or bottomBar goes to the inner Scaffold: the top bar is drawn
                    // above the row, and bottomBar is not shown in this layout.
                    Scaffold(
                        snackbarHost = snackbarHost,
                        floatingActionButton = floatingActionButton,
                        floatingActionButtonPosition = floatingActionButtonPosition,
                        containerColor = containerColor,
                        contentColor = contentColor,
                        contentWindowInsets = contentWindowInsets,
                        content = content
                    )
                }

                // Composed after the Surface, so the rail sits at the row's end.
                if (landscapeNavPosition == LandscapeNavPosition.RIGHT && navController != null) {
                    SideNavigationRail(
                        modifier = Modifier.windowInsetsPadding(
                            WindowInsets.safeDrawing.only(
                                WindowInsetsSides.Right + WindowInsetsSides.Bottom
                            )
                        ),
                        navController = navController
                    )
                }
            }
        }
    } else {
        // Every parameter except applyLandscapeCurve is passed straight through, including
        // bottomBar. The computed shape is not used in this branch.
        Scaffold(
            modifier = modifier,
            topBar = topBar,
            bottomBar = bottomBar,
            snackbarHost = snackbarHost,
            floatingActionButton = floatingActionButton,
            floatingActionButtonPosition = floatingActionButtonPosition,
            containerColor = containerColor,
            contentColor = contentColor,
            contentWindowInsets = contentWindowInsets,
            content = content
        )
    }
}
