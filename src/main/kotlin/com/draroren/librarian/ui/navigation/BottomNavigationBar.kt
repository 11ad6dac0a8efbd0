/*
 * Draws the app's main navigation in two forms: an icon-only bottom bar and a labelled side rail.
 * Both are built from the list returned by getBottomNavScreens. Each composable takes its
 * controller from LocalNavController unless a caller passes one, and draws nothing when neither
 * supplies one. Both find the selected item with isBottomNavScreenSelected, using the current
 * back-stack destination, and both send taps to navigateBottomNav, which resets the back stack to
 * the graph's start before opening the tab. Tapping the item that is already selected does nothing
 * in either form.
 */
package com.draroren.librarian.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.NavDestination.Companion.hierarchy
import com.draroren.librarian.ui.theme.SkinBrowserPreview
import com.draroren.librarian.ui.util.stringResource

/**
 * The default is null, so outside a provider both navigation composables render nothing. Because
 * it is a static local, changing the provided controller recomposes the whole subtree under the
 * provider rather than only the readers.
 */
val LocalNavController = staticCompositionLocalOf<NavHostController?> { null }

/**
 * Reusable bottom navigation bar for compact layouts: icon-only items in a rounded-corner bar.
 * For wider layouts use [SideNavigationRail].
 */
@Composable
fun BottomNavigationBar(
    modifier: Modifier = Modifier,
    navController: NavController? = LocalNavController.current,
    currentDestination: NavDestination? = navController?.currentBackStackEntryAsState()?.value?.destination
) {
    // Returning before the Surface means no bar and no reserved space when no controller is
    // available. The default currentDestination is also null here, because it is derived from the
    // same controller.
    if (navController == null) return
    // Only the top corners are rounded. The tonal elevation is 2dp above the Material bar default,
    // which in Material 3 shifts the surface colour.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = NavigationBarDefaults.Elevation + 2.dp
    ) {
        // The padding sits on the inner Column rather than the Surface. This lets the surface
        // colour extend behind the system navigation bar while the 56dp row of icons stays above
        // it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                val screens = getBottomNavScreens()
                screens.forEach { screen ->
                    val isSelected = isBottomNavScreenSelected(screen, currentDestination)
                    // weight(1f) gives every screen an equal share of the width; with four
                    // screens, each gets a quarter. Disabling the click on the selected item keeps
                    // a tap on the current tab from running navigation again.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .clickable(enabled = !isSelected) {
                                // The navigation is handed as a lambda to
                                // SkinBrowserPreview.navigateOrRun, which decides whether and when
                                // it runs. The side rail instead calls navigateBottomNav directly.
                                SkinBrowserPreview.navigateOrRun {
                                    navigateBottomNav(navController, screen)
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // A 64 by 32dp pill behind the icon is the selection indicator. Unselected
                        // items keep the same size with a transparent fill, so icons do not shift
                        // when the selection changes.
                        Box(
                            modifier = Modifier
                                .width(64.dp)
                                .height(32.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(
                                    if (isSelected) {
                                        MaterialTheme.colorScheme.secondaryContainer
                                    } else {
                                        Color.Transparent
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The translated title is used as the content description, because
                            // this bar shows no visible label.
                            Icon(
                                imageVector = screen.icon,
                                contentDescription = stringResource(screen.titleKey),
                                modifier = Modifier.size(24.dp),
                                tint = if (isSelected) {
                                    MaterialTheme.colorScheme.onSecondaryContainer
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** True when this nav item's route matches the current destination (by route or hierarchy). */
private fun isBottomNavScreenSelected(screen: Screen, currentDestination: NavDestination?): Boolean {
    // Search and Player use prefix rules so that routes carrying arguments still match. Every
    // other screen needs an exact route match on the destination or on any parent in its graph
    // hierarchy.
    return when (screen.route) {
        // Any route beginning with search counts. So search?filter=All from navigateBottomNav
        // selects Search, and so would any other route starting with those six letters.
        Screen.Search.route ->
            currentDestination?.route?.startsWith("search") == true ||
                currentDestination?.hierarchy?.any { it.route?.startsWith("search") == true } == true
        // Player matches only player, player/… or player?…, so a route such as playerQueue does
        // not select it.
        Screen.Player.route ->
            currentDestination?.route == "player" ||
                currentDestination?.route?.startsWith("player/") == true ||
                currentDestination?.route?.startsWith("player?") == true ||
                currentDestination?.hierarchy?.any {
                    // The hierarchy check repeats the same three cases, so a destination nested
                    // inside a graph with a player route still selects Player.
                    it.route == "player" ||
                        (it.route?.startsWith("player/") == true) ||
                        (it.route?.startsWith("player?") == true)
                } == true
        else ->
            currentDestination?.route == screen.route ||
                currentDestination?.hierarchy?.any { it.route == screen.route } == true
    }
}

/**
 * Navigate to a bottom nav destination, avoiding duplicate routes.
 */
private fun navigateBottomNav(navController: NavController, screen: Screen) {
    // Every branch applies the same navigation options; the only difference is the route string
    // built for Search.
    when (screen.route) {
        Screen.Search.route -> {
            // Always start Search with the All filter and no restored state.
            navController.navigate(screen.route + "?filter=All") {
                // This pops everything above the start destination without saving it. For example,
                // start → Library → details becomes start → Browse after tapping Browse, so Back
                // then returns to start.
                popUpTo(navController.graph.startDestinationId) { saveState = false }
                // If the target is already on top of the stack, no second copy is pushed.
                launchSingleTop = true
                // Any state saved earlier for this route is ignored, so the tab always opens
                // fresh.
                restoreState = false
            }
        }
        Screen.Browse.route -> {
            navController.navigate(screen.route) {
                popUpTo(navController.graph.startDestinationId) { saveState = false }
                launchSingleTop = true
                restoreState = false
            }
        }
        Screen.Library.route -> {
            navController.navigate(screen.route) {
                popUpTo(navController.graph.startDestinationId) { saveState = false }
                launchSingleTop = true
                restoreState = false
            }
        }
        Screen.Statistics.route -> {
            navController.navigate(screen.route) {
                popUpTo(navController.graph.startDestinationId) { saveState = false }
                launchSingleTop = true
                restoreState = false
            }
        }
        else -> {
            navController.navigate(screen.route) {
                popUpTo(navController.graph.startDestinationId) { saveState = false }
                launchSingleTop = true
                restoreState = false
            }
        }
    }
}

/**
 * Reusable side navigation rail for wide layouts. Background = primary, selected item =
 * secondaryContainer indicator with onPrimary content, unselected items = onPrimary content
 * at 90% alpha. For compact layouts use [BottomNavigationBar].
 */
@Composable
fun SideNavigationRail(
    modifier: Modifier = Modifier,
    navController: NavController? = LocalNavController.current,
    currentDestination: NavDestination? = navController?.currentBackStackEntryAsState()?.value?.destination,
    header: (@Composable ColumnScope.() -> Unit)? = null,
    windowInsets: WindowInsets = WindowInsets(0, 0, 0, 0)
) {
    // This is the same early exit as the bottom bar: with no controller, no rail is drawn.
    if (navController == null) return
    // windowInsets defaults to zero, so the rail adds no system-bar padding unless the caller
    // passes insets. The optional header is placed in the rail's header slot above the items.
    NavigationRail(
        modifier = modifier.fillMaxHeight(),
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        header = header,
        windowInsets = windowInsets
    ) {
        // spacedBy with Alignment.Bottom stacks the items at the foot of the rail with 16dp gaps.
        // The 48dp bottom padding lifts the last item off the edge.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            getBottomNavScreens().forEach { screen ->
                val isSelected = isBottomNavScreenSelected(screen, currentDestination)
                // The onClick guard matches the bottom bar's disabled clickable, so selecting the
                // current item is a no-op. Labels are always shown here, unlike the icon-only bar.
                NavigationRailItem(
                    selected = isSelected,
                    onClick = { if (!isSelected) navigateBottomNav(navController, screen) },
                    icon = {
                        Icon(
                            imageVector = screen.icon,
                            contentDescription = stringResource(screen.titleKey)
                        )
                    },
                    label = { Text(text = stringResource(screen.titleKey)) },
                    alwaysShowLabel = true,
                    colors = NavigationRailItemDefaults.colors(
                        selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                        selectedTextColor = MaterialTheme.colorScheme.onPrimary,
                        indicatorColor = MaterialTheme.colorScheme.secondaryContainer,
                        unselectedIconColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.9f),
                        unselectedTextColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.9f)
                    )
                )
            }
        }
    }
}
