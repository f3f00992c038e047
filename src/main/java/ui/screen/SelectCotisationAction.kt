/*
 * Returns a handler that makes c the selected cotisation when invoked.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import model.Cotisation

internal fun SelectCotisationAction(
    selectedCotisation: MutableState<Cotisation?>,
    c: Cotisation
): () -> Unit = { selectedCotisation.value = c }
