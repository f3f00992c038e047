/*
 * Stores application settings as key/value string rows in SettingsTable and rebuilds the typed
 * AppSettings from them. A read loads every row into a map and uses a default for each missing
 * key. A save turns every field into a string and upserts one row per key. Both run inside a
 * single suspended transaction on the IO dispatcher. A save also copies db_mode and server_ip into
 * a properties file under the user's home directory, keeping the other entries already in that
 * file.
 */
package repository

import db.table.SettingsTable
import kotlinx.coroutines.Dispatchers
import model.AppSettings
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class SettingsRepositoryImpl : SettingsRepository {

    /**
     * Each call opens its own suspended transaction on Dispatchers.IO, so the blocking JDBC work
     * leaves the caller's thread and every statement in block shares that one transaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getSettings(): AppSettings = dbQuery {
        // With associate, if two rows had the same key, the one read last would win.
        val map = SettingsTable.selectAll().associate {
            it[SettingsTable.key] to it[SettingsTable.value]
        }
        // Every key has a fallback, so an empty table still gives a usable AppSettings, for
        // example the name "Ma Mosquée" and the region "ALSACE_MOSELLE". The booleans parse
        // strictly: only the exact strings "true" and "false" are accepted, and anything else
        // gives false. The empty strings that saveSettings writes for null fields come back as
        // null, through toLongOrNull and through takeIf isNotBlank.
        AppSettings(
            mosqueName          = map["mosque_name"]           ?: "Ma Mosquée",
            mosqueAddress       = map["mosque_address"]        ?: "",
            mosquePostalCode    = map["mosque_postal_code"]    ?: "",
            mosqueCity          = map["mosque_city"]           ?: "",
            mosqueSiret         = map["mosque_siret"]          ?: "",
            mosqueRna           = map["mosque_rna"]            ?: "",
            mosqueObject        = map["mosque_object"]         ?: "Culte musulman",
            mosquePhone         = map["mosque_phone"]          ?: "",
            mosqueEmail         = map["mosque_email"]          ?: "",
            mosquePresident     = map["mosque_president"]      ?: "",
            mosqueTreasurer     = map["mosque_treasurer"]      ?: "",
            mosqueRegion        = map["mosque_region"]         ?: "ALSACE_MOSELLE",
            appLanguage         = map["app_language"]          ?: "FR",
            dbMode              = map["db_mode"]               ?: "LOCAL",
            serverIp            = map["server_ip"]             ?: "",
            pdfOutputPath       = map["pdf_output_path"]       ?: "",
            excelOutputPath     = map["excel_output_path"]     ?: "",
            fontSize            = map["font_size"]             ?: "MEDIUM",
            accountingModuleEnabled = map["accounting_module_enabled"]?.toBooleanStrictOrNull() ?: false,
            commissaireAuxComptesCertifiedAt = map["commissaire_aux_comptes_certified_at"]?.toLongOrNull(),
            signatureOnboardingShown = map["signature_onboarding_shown"]?.toBooleanStrictOrNull() ?: false,
            declaredForeignFundingYears = decodeForeignFundingYears(map["declared_foreign_funding_years"]),
            lastKnownUpdateVersion = map["last_known_update_version"]?.takeIf { it.isNotBlank() },
            lastKnownUpdateDownloadUrl = map["last_known_update_download_url"]?.takeIf { it.isNotBlank() }
        )
    }

    override suspend fun saveSettings(settings: AppSettings) {
        // writePropertiesFile runs inside this block after the upserts, so if writing the file
        // throws, the exception also leaves the transaction.
        dbQuery {
            // Every save writes all 24 keys. Nullable fields are stored as "", and getSettings
            // turns that back into null. The years set goes through the sorted CSV encoder, so
            // {2025, 2023} is stored as "2023,2024"-style text, here "2023,2025".
            val entries = mapOf(
                "mosque_name"              to settings.mosqueName,
                "mosque_address"           to settings.mosqueAddress,
                "mosque_postal_code"       to settings.mosquePostalCode,
                "mosque_city"              to settings.mosqueCity,
                "mosque_siret"             to settings.mosqueSiret,
                "mosque_rna"               to settings.mosqueRna,
                "mosque_object"            to settings.mosqueObject,
                "mosque_phone"             to settings.mosquePhone,
                "mosque_email"             to settings.mosqueEmail,
                "mosque_president"         to settings.mosquePresident,
                "mosque_treasurer"         to settings.mosqueTreasurer,
                "mosque_region"            to settings.mosqueRegion,
                "app_language"             to settings.appLanguage,
                "db_mode"                  to settings.dbMode,
                "server_ip"                to settings.serverIp,
                "pdf_output_path"          to settings.pdfOutputPath,
                "excel_output_path"        to settings.excelOutputPath,
                "font_size"                to settings.fontSize,
                "accounting_module_enabled" to settings.accountingModuleEnabled.toString(),
                "commissaire_aux_comptes_certified_at" to (settings.commissaireAuxComptesCertifiedAt?.toString() ?: ""),
                "signature_onboarding_shown" to settings.signatureOnboardingShown.toString(),
                "declared_foreign_funding_years" to encodeForeignFundingYears(settings.declaredForeignFundingYears),
                "last_known_update_version" to (settings.lastKnownUpdateVersion ?: ""),
                "last_known_update_download_url" to (settings.lastKnownUpdateDownloadUrl ?: "")
            )
            // Each entry is upserted by key, so a first save inserts the row and later saves
            // overwrite it.
            for ((k, v) in entries) {
                SettingsTable.upsert {
                    it[key] = k; it[value] = v
                }
            }
            // Also mirror DB mode and server IP into a local properties file
            writePropertiesFile(settings)
        }
    }

    /**
     * Keeps the file ~/.amanah-compta/settings.properties in step with the connection-related
     * settings.
     */
    private fun writePropertiesFile(settings: AppSettings) {
        val propsFile = java.io.File(
            System.getProperty("user.home"), ".amanah-compta/settings.properties"
        )
        // mkdirs creates the folder on first use. Its return value is ignored, and an existing
        // folder is left alone.
        propsFile.parentFile.mkdirs()
        val props = java.util.Properties()
        // The existing entries are loaded first, so keys other than db_mode and server_ip already
        // in the file survive the rewrite.
        if (propsFile.exists()) propsFile.inputStream().use { props.load(it) }
        props.setProperty("db_mode",  settings.dbMode)
        props.setProperty("server_ip", settings.serverIp)
        // store replaces the whole file with the merged properties. It writes the header comment
        // given here, and Properties.store adds a timestamp line.
        propsFile.outputStream().use { props.store(it, "Amanah Compta — auto-generated") }
    }
}
