package repository

/**
 * File extensions are listed in lowercase and without a leading dot.
 */
private val ALLOWED_JUSTIFICATIF_EXTENSIONS = setOf("pdf", "jpg", "jpeg", "png", "tif", "tiff")
