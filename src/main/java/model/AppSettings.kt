package model

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

data class AppSettings(
    val mosqueName: String = "Ma Mosquée",
    val mosqueAddress: String = "",
    val mosquePostalCode: String = "",
    val mosqueCity: String = "",
    val mosqueSiret: String = "",
    val mosqueRna: String = "",
    val mosqueObject: String = "Culte musulman",
    val mosquePhone: String = "",
    val mosqueEmail: String = "",
    val mosquePresident: String = "",
    val mosqueTreasurer: String = "",
    val mosqueRegion: String = "ALSACE_MOSELLE",
    val appLanguage: String = "FR",
    val dbMode: String = "LOCAL",
    val serverIp: String = "",
    val pdfOutputPath: String = "",
    val excelOutputPath: String = "",
    val fontSize: String = "MEDIUM",
    /** État activé/désactivé du module comptable. Désactivé par défaut. */
    val accountingModuleEnabled: Boolean = false,
    /**
     * Horodatage epoch-millis de la certification par le commissaire aux
     * comptes (CAC), ou null tant que non certifié.
     */
    val commissaireAuxComptesCertifiedAt: Long? = null,
    val signatureOnboardingShown: Boolean = false,
    val declaredForeignFundingYears: Set<Int> = emptySet(),
    val lastKnownUpdateVersion: String? = null,
    val lastKnownUpdateDownloadUrl: String? = null
) {
    /** SIREN dérivé des 9 premiers chiffres du SIRET, lorsqu'il est renseigné. */
    val mosqueSiren: String get() = mosqueSiret.filter { it.isDigit() }.take(9)

    /**
     * Échéance de certification CAC (horodatage epoch-millis), ou null tant que non certifié.
     * Six ans après le jour de certification, sauf durée en minutes imposée par
     * la variable d'environnement AMANAH_TEST_CAC_VALIDITY_MINUTES.
     */
    val cacCertificationValidUntil: Long?
        get() = commissaireAuxComptesCertifiedAt?.let { certifiedAt ->
            val overrideMinutes = System.getenv("AMANAH_TEST_CAC_VALIDITY_MINUTES")
                ?.toLongOrNull()
                ?.takeIf { it > 0 }
            // A missing, non-numeric, zero or negative override falls back to the six-year rule.
            if (overrideMinutes != null) {
                // For example, 30 minutes adds 1,800,000 ms.
                certifiedAt + overrideMinutes * 60_000L
            } else {
                // The system zone decides both the date and that midnight, so the same timestamp
                // can give a different deadline on a machine set to another zone.
                val zone = TimeZone.currentSystemDefault()
                // Truncating to the local date makes the deadline midnight of that calendar day
                // six years on, so a certification made at 15:00 lapses nine hours short of six
                // full years.
                val date = Instant.fromEpochMilliseconds(certifiedAt).toLocalDateTime(zone).date
                date.plus(DatePeriod(years = 6))
                    .atStartOfDayIn(zone)
                    .toEpochMilliseconds()
            }
        }
}
