/*
 * Pairs a text string with horizontal start x and end endX, which defaults to x.
 */
package service

data class PdfTextToken(val text: String, val x: Float, val endX: Float = x)
