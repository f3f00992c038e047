package util

import java.io.File

/** Dossier où sont rangés les fichiers image des tampons de signature, à une
 *  racine fixe sous `user.home`. */
object SignatureStampPaths {
    /**
     * Sibling of the attachments folder; this does not create the directory.
     */
    fun baseDir(): File = File(System.getProperty("user.home"), "Amanah Compta/Signatures")
}
