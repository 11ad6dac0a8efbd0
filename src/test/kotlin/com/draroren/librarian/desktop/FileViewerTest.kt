/*
 * Writes a tiny EPUB, a hand-built MOBI and a two-page PDF into a temporary folder and checks what
 * the desktop renderers read from them: EPUB text and chapters in spine order, MOBI text joined
 * across two records, and the PDF page count and one rendered page.
 */
package com.draroren.librarian.desktop

import androidx.compose.ui.graphics.toPixelMap
import com.draroren.librarian.fileviewer.DesktopEbookRenderer
import com.draroren.librarian.fileviewer.DesktopPdfRenderer
import com.draroren.librarian.fileviewer.EbookFormat
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

class FileViewerTest {
    private val dir = createTempDirectory("viewer").toFile()

    @Test
    fun epubTextAndChaptersComeInSpineOrder() = runBlocking {
        val epub = File(dir, "book.epub")
        // A minimal archive: the container points at the OPF, whose spine lists c2 before c1, the
        // reverse of the manifest order.
        ZipOutputStream(epub.outputStream()).use { zip ->
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""")
            put(
                "OEBPS/content.opf",
                """<package><manifest><item id="c1" href="one.xhtml"/><item id="c2" href="two.xhtml"/></manifest>""" +
                    """<spine><itemref idref="c2"/><itemref idref="c1"/></spine></package>""",
            )
            put("OEBPS/one.xhtml", "<html><body><h1>Arrival</h1><p>The ship landed.</p></body></html>")
            put("OEBPS/two.xhtml", "<html><body><h1>Launch</h1><p>The crew left Earth.</p></body></html>")
        }

        val document = assertNotNull(DesktopEbookRenderer().getDocument(epub.path, EbookFormat.EPUB))

        val text = document.pages.joinToString("")
        // "The crew left Earth." must be found and must lie before "The ship landed.", so the text
        // follows the spine rather than the manifest or the file names; the joined text serves as
        // the failure message.
        assertTrue(text.indexOf("The crew left Earth.") in 0 until text.indexOf("The ship landed."), text)
        // Titles come from each chapter's h1, in the same spine order.
        assertEquals(listOf("Launch", "Arrival"), document.chapters.map { it.title })
    }

    @Test
    fun mobiTextKeepsACharacterSplitAcrossTwoRecords() = runBlocking {
        // An uncompressed PalmDOC book whose "é" starts at the end of text record 1 and ends at
        // the start of text record 2.
        val text = "<p>Café au lait</p>".toByteArray()
        // é is the two UTF-8 bytes C3 A9; split is the index just past C3, which is 7 here, so
        // record 1 is "<p>Caf" plus C3, and record 2 starts with A9.
        val split = text.indexOf(0xC3.toByte()) + 1
        // Record 0 is a 16-byte PalmDOC header; records 1 and 2 hold the 7 and 13 text bytes.
        val records = listOf(ByteArray(16), text.copyOfRange(0, split), text.copyOfRange(split, text.size))
        records[0][1] = 1 // compression: none
        records[0][9] = 2 // two text records
        // A 78-byte database header followed by one 8-byte entry per record, 102 bytes in all for
        // three records.
        val header = ByteArray(78 + records.size * 8)
        // Byte 77 is the low byte of the big-endian record count.
        header[77] = records.size.toByte()
        var offset = header.size
        // Each entry begins with its record's big-endian offset in the file: 102, 118 and 125
        // here.
        records.forEachIndexed { i, record ->
            ByteBuffer.wrap(header, 78 + i * 8, 4).putInt(offset)
            offset += record.size
        }
        val mobi = File(dir, "book.mobi")
        // The header is followed by the records back to back, in the order of their offsets.
        mobi.writeBytes(header + records.reduce(ByteArray::plus))

        val pages = assertNotNull(DesktopEbookRenderer().getPages(mobi.path, EbookFormat.MOBI))

        // The markup is gone and é comes out as one whole character rather than two broken halves.
        assertEquals("Café au lait", pages.joinToString(""))
    }

    @Test
    fun pdfPagesAreCountedAndRendered() = runBlocking {
        val pdf = File(dir, "notes.pdf")
        // Two default-size pages, each with "Page n" in 18-point Helvetica near the top left,
        // saved to notes.pdf.
        PDDocument().use { doc ->
            repeat(2) { n ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use { content ->
                    content.beginText()
                    content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 18f)
                    content.newLineAtOffset(72f, 700f)
                    content.showText("Page ${n + 1}")
                    content.endText()
                }
            }
            doc.save(pdf)
        }
        val renderer = DesktopPdfRenderer()

        assertEquals(2, renderer.getPageCount(pdf.path))
        // maxWidthPx caps the rendered width, and the assertion below expects an image exactly 300
        // pixels wide.
        val image = assertNotNull(renderer.renderPage(pdf.path, 1, maxWidthPx = 300))
        assertEquals(300, image.width)
        // The page text is drawn: some pixels are dark on the white page.
        val pixels = image.toPixelMap()
        // Passes once any pixel's red channel is under one half, which black text gives and a
        // blank white page does not.
        assertTrue((0 until pixels.width).any { x -> (0 until pixels.height).any { y -> pixels[x, y].red < 0.5f } })
    }
}
