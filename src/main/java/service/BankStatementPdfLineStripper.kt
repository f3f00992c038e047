package service

import org.apache.pdfbox.pdmodel.PDDocument

/** Extrait les lignes de texte du document avec leur position. */
fun extractPositionedPdfLines(doc: PDDocument): List<PdfTextLine> {
    // getText's returned text is discarded; flushLine follows so lines includes what the stripper
    // still holds.
    val stripper = LineCollectingPdfStripper()
    stripper.getText(doc)
    stripper.flushLine()
    return stripper.lines
}
