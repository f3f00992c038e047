/*
 * One line of PDF text with its tokens, empty by default.
 */
package service

data class PdfTextLine(
    val text: String,
    val tokens: List<PdfTextToken> = emptyList()
)
