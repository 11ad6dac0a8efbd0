/*
 * Shows a book's attached file inside the app. A produceState step picks a ViewerContent from the
 * file name's extension: PDFs through the PdfRenderer page count, ebook formats through an
 * EbookRenderer document. Both kinds feed one shared PagerState, whose page count is derived from
 * that content. When a bookId is given, the book is observed from BookRepository, and its
 * listening position drives a jump button and, where the content has no chapters, approximated
 * chapters. The chapter menu, the jump button and the pager arrows all move that same PagerState
 * through launched helper calls.
 */
package com.draroren.librarian.ui.screens.fileviewer

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.fileviewer.EbookChapter
import com.draroren.librarian.fileviewer.EbookDocument
import com.draroren.librarian.fileviewer.EbookFormat
import com.draroren.librarian.fileviewer.EbookRenderer
import com.draroren.librarian.fileviewer.PdfRenderer
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.details.BookFile
import com.draroren.librarian.ui.screens.details.toBookFileCategory
import com.draroren.librarian.ui.util.openFileWith
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** What the viewer shows for one file. */
private sealed interface ViewerContent {
    /**
     * This is the initial value until the producer finishes, and it gives a page count of 0.
     */
    data object Loading : ViewerContent
    /**
     * Only the count is held, because each page is rendered separately by PdfPage when the pager
     * shows it.
     */
    data class Pdf(val pageCount: Int) : ViewerContent
    data class Ebook(val document: EbookDocument) : ViewerContent
    /**
     * This covers a PDF whose page count comes back null, an ebook document that is null or has no
     * pages, and any other extension.
     */
    data object Failed : ViewerContent
}

/**
 * File viewer route: [content] is the file's path and [title] its name. PDF pages are rendered
 * with PDFBox, EPUB/MOBI/AZW are paged as text; any other or unreadable file can be handed to the
 * system viewer. With a [bookId], the reader can jump to the page matching
 * the book's listening position.
 */
@Composable
fun FileViewerScreen(
    content: String,
    title: String,
    onBack: () -> Unit,
    bookId: Int?,
) {
    val pdfRenderer: PdfRenderer = koinInject()
    val ebookRenderer: EbookRenderer = koinInject()
    val bookRepository: BookRepository = koinInject()
    val path = content
    // A blank title falls back to the last path segment, so "/books/a/notes.pdf" gives
    // "notes.pdf". The PDF check below reads the extension from this name, not from path.
    val name = title.ifBlank { path.substringAfterLast('/') }

    // The key is path only, so a new path reruns detection, while a changed title alone does not.
    val viewerContent by produceState<ViewerContent>(ViewerContent.Loading, path) {
        val ebookFormat = EbookFormat.fromExtension(name)
        value = when {
            // The PDF test runs before the ebook format and ignores case, so "Scan.PDF" is shown
            // as a PDF.
            name.substringAfterLast('.', "").equals("pdf", ignoreCase = true) ->
                pdfRenderer.getPageCount(path)?.let { ViewerContent.Pdf(it) } ?: ViewerContent.Failed
            ebookFormat != null ->
                ebookRenderer.getDocument(path, ebookFormat)?.takeIf { it.pages.isNotEmpty() }
                    ?.let { ViewerContent.Ebook(it) } ?: ViewerContent.Failed
            else -> ViewerContent.Failed
        }
    }
    // This is remembered per bookId so the flow is not rebuilt on every recomposition. Without an
    // id, flowOf(null) keeps book null, which hides the headphones button.
    val book by remember(bookId) { bookId?.let { bookRepository.observeBook(it) } ?: flowOf(null) }
        .collectAsState(null)

    // Both Loading and Failed give 0 pages.
    val pageCount = when (val c = viewerContent) {
        is ViewerContent.Pdf -> c.pageCount
        is ViewerContent.Ebook -> c.document.pages.size
        else -> 0
    }
    // The lambda form reads pageCount again, so the pager picks up the real count once the content
    // replaces Loading.
    val pagerState = rememberPagerState { pageCount }
    val scope = rememberCoroutineScope()
    // An ebook's own chapters are preferred, and approximated ones are used only when it has none.
    // A PDF always uses the approximation.
    val chapters = when (val c = viewerContent) {
        is ViewerContent.Ebook -> c.document.chapters.ifEmpty { approximateAudioChapters(book, pageCount) }
        is ViewerContent.Pdf -> approximateAudioChapters(book, pageCount)
        else -> emptyList()
    }
    // The menu's visibility is kept here rather than in ChapterMenu, so a selection can close the
    // menu before the scroll starts.
    var showChapters by remember { mutableStateOf(false) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(name, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("a11y_navigate_up"))
                    }
                },
                actions = {
                    val audioTarget = book?.let { approximatePageIndex(it.positionMs, it.durationMs, pageCount) }
                    if (audioTarget != null) {
                        // The button exists only when a target page could be derived from the
                        // book's positionMs, durationMs and pageCount. The scroll runs in this
                        // screen's scope.
                        IconButton(onClick = { scope.launch { scrollReaderPagerToAudioTarget(pagerState, audioTarget) } }) {
                            Icon(Icons.Default.Headphones, contentDescription = null)
                        }
                    }
                    if (chapters.isNotEmpty()) {
                        // The Box anchors the dropdown to the list button.
                        Box {
                            IconButton(onClick = { showChapters = true }) {
                                Icon(Icons.AutoMirrored.Filled.List, contentDescription = null)
                            }
                            ChapterMenu(showChapters, chapters, onDismiss = { showChapters = false }) { chapter ->
                                showChapters = false
                                // Chapter jumps move the same pagerState the content below uses,
                                // and pageCount is passed along with the chapter.
                                scope.launch { scrollReaderPagerToChapterStart(pagerState, chapter, pageCount) }
                            }
                        }
                    }
                    IconButton(onClick = { openFileWith(path, BookFile(name, path, 0, name.toBookFileCategory()).mimeType) }) {
                        // The click builds a BookFile with size 0 only to reuse its mimeType
                        // mapping from the name, and then hands the path to the system viewer.
                        Icon(Icons.Default.OpenInNew, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Both content branches share the screen's pagerState, so the top-bar jumps act on
            // whichever reader is shown.
            when (val c = viewerContent) {
                ViewerContent.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                ViewerContent.Failed -> Text(
                    stringResource("file_viewer_load_error"),
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                is ViewerContent.Pdf -> ReaderPager(pagerState, pageCount) { page -> PdfPage(pdfRenderer, path, page) }
                is ViewerContent.Ebook -> ReaderPager(pagerState, pageCount) { page ->
                    Text(
                        c.document.pages[page],
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    )
                }
            }
        }
    }
}

/** Pages side by side, with previous/next buttons and the page number below. */
@Composable
private fun ReaderPager(pagerState: PagerState, pageCount: Int, page: @Composable (Int) -> Unit) {
    // This scope serves only the arrow buttons, while the screen's own scope drives the chapter
    // and audio jumps.
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.fillMaxSize()) {
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { index -> page(index) }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Previous is disabled on the first page and Next on the last, so neither arrow
            // scrolls past the ends.
            IconButton(onClick = { scope.launch { scrollReaderPagerToPrevious(pagerState) } }, enabled = pagerState.currentPage > 0) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            // currentPage is zero-based, so the first of 12 pages shows as "1 / 12".
            Text("${pagerState.currentPage + 1} / $pageCount", modifier = Modifier.weight(1f))
            IconButton(
                onClick = { scope.launch { scrollReaderPagerToNext(pagerState) } },
                enabled = pagerState.currentPage < pageCount - 1,
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
    }
}

/** One PDF page, rendered to the width it gets. */
@Composable
private fun PdfPage(pdfRenderer: PdfRenderer, path: String, pageIndex: Int) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The width is converted from dp to pixels, so 400dp at density 2.5 gives 1000 px for the
        // render.
        val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
        // Both states are remembered per path and page, so moving to another page starts from no
        // bitmap and no failure.
        val bitmapState = remember(path, pageIndex) { mutableStateOf<ImageBitmap?>(null) }
        val failedState = remember(path, pageIndex) { mutableStateOf(false) }
        // The width is a key here but not for the states above, so a resize re-renders while the
        // previous bitmap stays visible until the new one is set. renderPdfPage receives both
        // states so it can fill them.
        LaunchedEffect(path, pageIndex, widthPx) {
            renderPdfPage(widthPx, pdfRenderer, path, pageIndex, 2, bitmapState, failedState)
        }
        val bitmap = bitmapState.value
        // A bitmap takes priority over the failure flag, and the spinner shows until either is
        // set.
        when {
            bitmap != null -> Image(bitmap, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            failedState.value -> Text(stringResource("file_viewer_load_error"))
            else -> CircularProgressIndicator()
        }
    }
}

/**
 * Lists chapters by title in a dropdown. A tap hands the chapter to onSelect, and the caller
 * closes the menu itself.
 */
@Composable
private fun ChapterMenu(
    expanded: Boolean,
    chapters: List<EbookChapter>,
    onDismiss: () -> Unit,
    onSelect: (EbookChapter) -> Unit,
) {
    // Tapping outside the menu calls onDismiss, which clears showChapters in the caller.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        chapters.forEach { chapter ->
            DropdownMenuItem(text = { Text(chapter.title) }, onClick = { onSelect(chapter) })
        }
    }
}
