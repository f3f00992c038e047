package unnamed

import androidx.compose.runtime.State
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.emptyParametersHolder

/**
 * Fournit le bag de paramètres Koin courant au moment de la résolution,
 * ou un ensemble de paramètres vide s'il n'y en a pas.
 */
class CurrentParametersProvider(
    private val currentParameters: State<(() -> ParametersHolder)?>,
) : () -> ParametersHolder {
    /**
     * When no provider is set, resolution gets an empty parameter set instead of null.
     */
    override fun invoke(): ParametersHolder = currentParameters.value?.invoke() ?: emptyParametersHolder()
}
