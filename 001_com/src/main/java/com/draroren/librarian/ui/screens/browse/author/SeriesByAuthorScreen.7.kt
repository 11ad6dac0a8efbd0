package com.draroren.librarian.ui.screens.browse.author
