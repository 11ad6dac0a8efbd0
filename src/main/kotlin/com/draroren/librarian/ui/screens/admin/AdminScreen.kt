package com.draroren.librarian.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold

/** Admin menu (route `admin`): one card, User Management, which opens [onOpenUsers]. */
@Composable
fun AdminScreen(onBack: () -> Unit, onOpenUsers: () -> Unit) {
    val singletons = ComposableSingletonsAdminScreenKt
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = singletons.getTitleText(),
                navigationIcon = { IconButton(onClick = onBack, content = singletons.getBackIcon()) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AdminMenuCard(
                "User Management",
                "View, create users and send login links",
                singletons.getMenuCardIcon(),
                onOpenUsers,
            )
        }
    }
}
