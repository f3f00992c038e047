/*
 * Shows an error-coloured button that deletes the local database files, resets the authentication
 * entries in settings.properties while keeping the other properties, closes the reset confirmation
 * and restarts the application.
 */
package unnamed

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Bouton de réinitialisation des données sur l'écran d'erreur base.
 */
@Composable
internal fun ResetDatabaseButton(
    showResetLocalConfirm: MutableState<Boolean>,
) {
    // remember keeps one lambda instance across recompositions, so the Button gets a stable
    // onClick.
    val onReset: () -> Unit = remember {
        {
            val dbDir = File(System.getProperty("user.home"), ".amanah-compta")
            // delete() returns false instead of throwing when a file is missing, so the reset
            // continues even if only one file exists.
            for (name in listOf("amanah.mv.db", "amanah.trace.db")) {
                File(dbDir, name).delete()
            }
            val propsFile = File(dbDir, "settings.properties")
            val props = Properties()
            // Existing properties are loaded first, so the rewrite keeps them. If the file is
            // missing, it starts from an empty set.
            if (propsFile.exists()) {
                FileInputStream(propsFile).use { props.load(it) }
            }
            props.setProperty("db_secret", "")
            props.setProperty("local_auth_configured", "false")
            props.setProperty("local_auth_enabled", "false")
            FileOutputStream(propsFile).use { props.store(it, "Amanah Compta — auto-generated") }
            showResetLocalConfirm.value = false
            restartApp()
        }
    }
    Button(
        onClick = onReset,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) {
        ResetButtonLabel()
    }
}
