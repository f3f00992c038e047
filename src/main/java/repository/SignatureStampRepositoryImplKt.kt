package repository

/** Allowed file extensions, lowercase, without leading dot. */
internal val ALLOWED_IMAGE_EXTENSIONS: Set<String> = setOf("png", "jpg", "jpeg")
