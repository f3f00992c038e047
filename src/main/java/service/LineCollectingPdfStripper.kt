/*
 * Records PDF text line by line with the X extent of each word. writeString appends glyphs to the
 * current token and the line text. Word separators and wide gaps close the token, and line
 * separators and page ends flush the line into lines. Text written after the last separator stays
 * buffered until flushLine is called.
 */
package service

import kotlin.math.max
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/**
 * Stripper PDFBox qui regroupe les caractères en "tokens" (mots) avec leur position X en points,
 * eux-mêmes regroupés en lignes. Un écart horizontal important entre la fin d'un caractère et
 * le début du suivant coupe le token en cours.
 */
internal class LineCollectingPdfStripper : PDFTextStripper() {

    private val collectedLines = mutableListOf<PdfTextLine>()
    val lines: List<PdfTextLine> get() = collectedLines

    private val lineText = StringBuilder()
    private val lineTokens = mutableListOf<PdfTextToken>()
    private val currentToken = StringBuilder()
    private var tokenStartX = 0f
    private var prevEndX = 0f
    private var hasPrev = false

    override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
        for (tp in textPositions) {
            val glyph = tp.unicode ?: ""
            if (hasPrev) {
                val gap = tp.xDirAdj - prevEndX
                // The split threshold is 1.6 times the current glyph's width, with a floor of 1
                // pt. For a 5-pt glyph, a gap above 8 pt closes the token and inserts a space.
                val gapThreshold = max(tp.widthDirAdj, 1f) * 1.6f
                if (gap > gapThreshold) {
                    closeToken()
                    lineText.append(' ')
                }
            }
            // A token's start is its first glyph's X, and its end is prevEndX at the moment it
            // closes.
            if (currentToken.isEmpty()) tokenStartX = tp.xDirAdj
            currentToken.append(glyph)
            lineText.append(glyph)
            prevEndX = tp.xDirAdj + tp.widthDirAdj
            hasPrev = true
        }
    }

    override fun writeWordSeparator() {
        closeToken()
        lineText.append(' ')
        super.writeWordSeparator()
    }

    override fun writeLineSeparator() {
        flushLine()
        super.writeLineSeparator()
    }

    override fun writePageEnd() {
        flushLine()
        super.writePageEnd()
    }

    private fun closeToken() {
        // Whitespace-only tokens are dropped, while lineText still keeps their characters.
        if (currentToken.isNotBlank()) {
            lineTokens.add(PdfTextToken(currentToken.toString(), tokenStartX, prevEndX))
        }
        currentToken.clear()
    }

    fun flushLine() {
        closeToken()
        if (lineText.isNotBlank()) {
            collectedLines.add(PdfTextLine(text = lineText.toString().trim(), tokens = lineTokens.toList()))
        }
        lineText.clear()
        lineTokens.clear()
        // Resetting hasPrev stops the next line's first glyph from being measured against the end
        // of this line.
        hasPrev = false
    }
}
