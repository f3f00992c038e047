package util

import java.io.File

/** Emplacements de stockage des pièces jointes, sous le dossier de
 *  l'utilisateur. */
object AttachmentPaths {
    /** Dossier racine des pièces jointes. */
    fun baseDir(): File = File(System.getProperty("user.home"), "Amanah Compta/Factures")

    /** Ancien emplacement caché des pièces jointes. */
    fun legacyBaseDir(): File = File(System.getProperty("user.home"), ".amanah-compta/justificatifs")
}
