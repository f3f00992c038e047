package license

/**
 * Paramètres de licence selon le contexte d'exécution.
 * - Mode dev / test : validité 365 secondes, alerte à 30 secondes avant expiration.
 * - Mode production : validité 365 jours, alerte 30 jours avant expiration.
 */
object LicenseConfig {

    // true quand la propriété compose.application.resources.dir n'est pas définie
    val TEST_MODE: Boolean = System.getProperty("compose.application.resources.dir") == null

    /**
     * Nombre de jours de validité en surcharge de la valeur par défaut.
     * Lu depuis la variable d'environnement AMANAH_TEST_VALIDITY_DAYS si présente ; ignoré si ≤ 0.
     * Exemples : AMANAH_TEST_VALIDITY_DAYS=90  → 3 mois
     *            AMANAH_TEST_VALIDITY_DAYS=30  → 1 mois
     *            AMANAH_TEST_VALIDITY_DAYS=7   → 1 semaine
     */
    private val overrideValidityDays: Long? =
        System.getenv("AMANAH_TEST_VALIDITY_DAYS")?.toLongOrNull()?.takeIf { it > 0L }

    // Durée de validité de la clé (en millisecondes)
    val VALIDITY_MS: Long
        get() = when {
            // TEST_MODE is checked first, so the environment override is ignored in dev/test.
            TEST_MODE         -> 365 * 1000L                              // 365 secondes (dev/test)
            // For example, 90 days gives 90 × 86,400,000 = 7,776,000,000 ms.
            overrideValidityDays != null -> overrideValidityDays * 86_400_000L  // valeur depuis variable d'env
            else              -> 365L * 24 * 60 * 60 * 1_000L            // 365 jours (défaut production)
        }

    // Seuil d'alerte avant l'expiration
    val WARNING_MS: Long
        get() = when {
            TEST_MODE         -> 30 * 1000L                               // 30 secondes avant expiration
            // Integer division: 90 days gives 777,600,000 ms (9 days); 7 days gives 60,480,000 ms
            // (16.8 hours).
            overrideValidityDays != null -> overrideValidityDays * 86_400_000L / 10  // 10% de la durée totale
            else              -> 30L * 24 * 60 * 60 * 1_000L             // 30 jours avant (défaut production)
        }
}
