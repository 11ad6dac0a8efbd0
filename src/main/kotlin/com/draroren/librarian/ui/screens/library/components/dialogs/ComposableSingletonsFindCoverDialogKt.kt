/*
 * Holds the composable lambdas that the find-cover dialog and its previews pass around: two sample
 * setups that each build a Book and call FindCoverDialog, plus small title, button, label,
 * placeholder and icon pieces. Each one is a val in an object, so it is built once and the same
 * lambda is reused wherever it is passed. Every Text and content description in the shared pieces
 * takes its string from stringResource by key rather than as a literal. The only literal strings
 * are the preview sample data.
 */
package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.cover.CoverSearchOption
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource

// Shared composable lambdas of the find-cover dialog and its two preview setups.
internal object ComposableSingletonsFindCoverDialogKt {
    /**
     * Preview with hasApiId = true and three search options. Every callback is an empty
     * lambda, so taps change nothing, and isLoading stays false.
     */
    internal val withApiIdSample: @Composable () -> Unit = {
        val book: Book =
            Book(
                id = 1,
                title = "The Great Gatsby",
                author = "F. Scott Fitzgerald",
                series = null,
                seriesNumber = null,
                publishedYear = null,
                duration = null,
            )
        FindCoverDialog(
            book = book,
            isLoading = false,
            searchOptions =
                listOf(
                    CoverSearchOption(
                        name = "Google Images",
                        url = "https://google.com",
                        id = "google",
                    ),
                    CoverSearchOption(
                        name = "Amazon",
                        url = "https://amazon.com",
                        id = "amazon",
                    ),
                    CoverSearchOption(
                        name = "Audible",
                        url = "https://audible.com",
                        id = "audible",
                    ),
                ),
            hasApiId = true,
            onDismiss = {},
            onBrowseWeb = {},
            onDownloadFromUrl = {},
            onFetchFromApi = {},
        )
    }

    /**
     * Counterpart preview with hasApiId = false and only the first two options. The two
     * setups differ only in the book, the option list and that flag, so each can be compared with
     * the other.
     */
    internal val withoutApiIdSample: @Composable () -> Unit = {
        val book: Book =
            Book(
                id = 2,
                title = "Local Audiobook",
                author = "Unknown Author",
                series = null,
                seriesNumber = null,
                publishedYear = null,
                duration = null,
            )
        FindCoverDialog(
            book = book,
            isLoading = false,
            searchOptions =
                listOf(
                    CoverSearchOption(
                        name = "Google Images",
                        url = "https://google.com",
                        id = "google",
                    ),
                    CoverSearchOption(
                        name = "Amazon",
                        url = "https://amazon.com",
                        id = "amazon",
                    ),
                ),
            hasApiId = false,
            onDismiss = {},
            onBrowseWeb = {},
            onDownloadFromUrl = {},
            onFetchFromApi = {},
        )
    }

    /**
     * Title row for the dialog: the image icon and the title text sit side by side. They are
     * centred vertically, so the 24 dp icon lines up with the middle of the text whatever the
     * text's height.
     */
    internal val titleContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null, so accessibility services skip the icon and read
            // only the title text beside it.
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
            // A fixed 8 dp gap keeps the text from touching the icon.
            Spacer(
                modifier = Modifier.width(8.dp),
            )
            // The title string comes from the find_cover_title key.
            Text(
                text = stringResource("find_cover_title"),
            )
        }
    }

    /**
     * The RowScope receiver lets this lambda be passed where RowScope.() -> Unit content is
     * expected, such as a Material3 Button's content. It shows only the cancel text.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource("cancel"),
        )
    }

    /**
     * Same shape as cancelButtonText; the two differ only in the string key.
     */
    internal val downloadButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource("download"),
        )
    }

    /**
     * It has no receiver, so it fits plain () -> Unit slots such as a text field's label.
     */
    internal val urlLabelText: @Composable () -> Unit = {
        Text(
            text = stringResource("find_cover_url_label"),
        )
    }

    /**
     * It has no receiver, like the label. It shows the placeholder text for the URL field.
     */
    internal val urlPlaceholderText: @Composable () -> Unit = {
        Text(
            text = stringResource("find_cover_url_placeholder"),
        )
    }

    /**
     * Unlike the title icon, this icon has a content description taken from the paste key, so a
     * screen reader announces it.
     */
    internal val pasteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentPaste,
            contentDescription = stringResource("find_cover_paste_cd"),
        )
    }
}
