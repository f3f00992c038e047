/*
 * Holds one alert; severity defaults to WARNING, and bankAccountId defaults to null, meaning no
 * linked account.
 */
package model

data class Alert(
    val type: AlertType,
    val message: String,
    val severity: AlertSeverity = AlertSeverity.WARNING,
    val bankAccountId: Int? = null
)
