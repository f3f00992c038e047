/*
 * Cancel button for the local-reset confirmation; clicking it closes the dialog by clearing the
 * shared flag.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun DismissResetLocalButton(showResetLocalConfirm:MutableState<Boolean>) {
    // remember keeps the same click lambda across recompositions.
    TextButton(onClick = remember { { showResetLocalConfirm.value = false } }) { Text("Annuler") }
}
