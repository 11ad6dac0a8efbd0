/*
 * Holds the admin screen's fixed composable content as lambdas built once, when the object is
 * first loaded: the title text, the back and people icons, and the user-management menu card. Each
 * getter returns that same stored lambda, so a caller that passes it to a slot gets an identical
 * instance every time.
 */
package com.draroren.librarian.ui.screens.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draroren.librarian.ui.util.stringResource

// Composable lambdas of the admin screen that capture nothing and are shared as singletons.
object ComposableSingletonsAdminScreenKt {
		private val titleText: @Composable () -> Unit = {
			Text(stringResource("admin_title"));
		};
		private val backIcon: @Composable () -> Unit = {
			Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"));
		};
		/**
		 * A null content description marks the icon as decorative, so accessibility services skip
		 * it.
		 */
		private val peopleIcon: @Composable () -> Unit = {
			Icon(Icons.Default.People, null);
		};
		private val menuCardIcon: @Composable () -> Unit = {
			Icon(Icons.Default.People, null);
		};
		/**
		 * The card uses menuCardIcon for its icon slot. Its click handler is an empty lambda held
		 * by remember, so the same instance is kept across recompositions.
		 */
		private val userManagementCard: @Composable () -> Unit = {
			AdminMenuCard(
				"User Management",
				"View, create users and send login links",
				menuCardIcon,
				remember { {} }
			);
		};

	public fun getTitleText(): @Composable () -> Unit {
		return titleText;
	}

	public fun getBackIcon(): @Composable () -> Unit {
		return backIcon;
	}

	public fun getPeopleIcon(): @Composable () -> Unit {
		return peopleIcon;
	}

	public fun getMenuCardIcon(): @Composable () -> Unit {
		return menuCardIcon;
	}

	public fun getUserManagementCard(): @Composable () -> Unit {
		return userManagementCard;
	}
}
