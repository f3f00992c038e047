package db

import accounting.PcgMapping
import auth.PasswordUtil
import db.table.AccountPermissionsTable
import db.table.AccountsTable
import db.table.AnnexeDeclarationsTable
import db.table.AttachmentsTable
import db.table.BankAccountsTable
import db.table.BankLabelMappingAllocationsTable
import db.table.BankLabelMappingsTable
import db.table.BankStatementLinesTable
import db.table.BenevolatTable
import db.table.CashBudgetAllocationsTable
import db.table.CashMonthlyClosuresTable
import db.table.CashMovementsTable
import db.table.CashRegistersTable
import db.table.ChartOfAccountsTable
import db.table.CollectionsTable
import db.table.CotisantsTable
import db.table.CotisationsTable
import db.table.DonationPledgesTable
import db.table.DonationsTable
import db.table.DonorsTable
import db.table.EngagementsHorsBilanTable
import db.table.ExpenseAllocationsTable
import db.table.FiscalYearClosuresTable
import db.table.GlobalExpensePaymentsTable
import db.table.GlobalExpensesTable
import db.table.GoodsSalesTable
import db.table.ImmobilisationAllocationsTable
import db.table.ImmobilisationPaymentsTable
import db.table.ImmobilisationsTable
import db.table.ImportBatchesTable
import db.table.ImportTemplatesTable
import db.table.InvoicesTable
import db.table.JournalCountersTable
import db.table.JournalEntriesTable
import db.table.JournalLinesTable
import db.table.LegsDonationsTable
import db.table.LoanAllocationsTable
import db.table.LoanRepaymentsTable
import db.table.LoansTable
import db.table.PartiesLieesTable
import db.table.PolesTable
import db.table.ProjectsTable
import db.table.RecurringDonationPaymentsTable
import db.table.RecurringDonationsTable
import db.table.RevenusDiversTable
import db.table.ServicesTable
import db.table.SettingsTable
import db.table.SignatureStampsTable
import db.table.SubventionTranchesTable
import db.table.SubventionsTable
import db.table.VirtualAccountsTable
import db.table.VirtualTransactionsTable
import model.DonationCategory
import model.GlobalExpenseCategory
import model.Pole
import model.VirtualAccountType
import org.h2.tools.Server
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.lowerCase
import org.jetbrains.exposed.sql.max
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import repository.AccountRepositoryImpl
import repository.AccountingRepositoryImpl
import repository.BankAccountRepositoryImpl
import repository.BankStatementLineRepositoryImpl
import repository.FiscalYearRepositoryImpl
import repository.VirtualAccountRepositoryImpl
import server.AuthServer
import server.DiscoveryServer
import util.AttachmentPaths
import util.SignatureStampPaths
import model.AccountRole
import model.UserAccount
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.Properties

/**
 * Factory de la base de données H2.
 *
 * Modes :
 * - LOCAL  : fichier H2 dans ~/.amanah-compta/
 * - SERVER : fichier H2 + serveur TCP pour les clients LAN
 * - CLIENT : connexion TCP à l'IP du serveur LAN
 *
 * En mode SERVER :
 * - AuthServer démarre (authentification)
 * - DiscoveryServer démarre (autodécouverte LAN)
 * - Le premier admin est créé automatiquement au premier lancement
 */
object DatabaseFactory {

    private var h2Server: Server? = null
    var authServer: AuthServer? = null
        private set
    private var discoveryServer: DiscoveryServer? = null
    // Migrates attachments from the legacy directory to the current attachments directory.
    private fun migrateLegacyAttachmentsIfNeeded() {
        // Errors are swallowed. The legacy folder is only deleted after a complete copy, so a
        // failed copy is retried on the next call.
        runCatching {
            val oldDir = AttachmentPaths.legacyBaseDir()
            if (!oldDir.exists()) return
            // A legacy folder holding only empty subfolders counts as empty and is simply removed.
            if (oldDir.walkTopDown().none { it.isFile }) {
                oldDir.deleteRecursively() // empty legacy dir — just clean it up
                return
            }
            val newDir = AttachmentPaths.baseDir().also { it.mkdirs() }
            // Files with the same relative path already in the new folder are replaced by the
            // legacy ones.
            oldDir.copyRecursively(newDir, overwrite = true)
            oldDir.deleteRecursively()
        }
    }

    /**
     * This deletes and replaces the H2 files in place, so it must run before init opens the
     * database.
     */
    fun checkAndApplyPendingRestore() {
        migrateLegacyAttachmentsIfNeeded()
        // Any failure is swallowed by runCatching. The flag and staging folder are only removed at
        // the end, so an interrupted restore is attempted again on the next call.
        runCatching {
            val dbDir     = File(System.getProperty("user.home"), ".amanah-compta")
            val flagFile  = File(dbDir, "restore-pending")
            val stagingDir = File(dbDir, "restore_staging")
            // Both the flag file and the staging folder must exist. If either is missing, nothing
            // is touched.
            if (!flagFile.exists() || !stagingDir.exists()) return

            // Preserve the current license key — a restore must never revoke the licence.
            val settingsFile = File(dbDir, "settings.properties")
            // The licence values are read before the staged files are copied. A staged
            // settings.properties would overwrite this file, and only non-blank values are kept.
            val licenseKeys  = listOf("license_key", "license_activated", "license_activation_ms",
                                      "license_last_seen", "license_integrity")
            val savedLicense = mutableMapOf<String, String>()
            if (settingsFile.exists()) {
                val props = Properties().also { p -> settingsFile.inputStream().use { p.load(it) } }
                licenseKeys.forEach { k ->
                    props.getProperty(k, "").takeIf { it.isNotBlank() }?.let { savedLicense[k] = it }
                }
            }

            // The current database and trace files are removed first. If the backup lacks one of
            // them, a stale copy is not kept next to the restored data.
            File(dbDir, "amanah.mv.db").delete()
            File(dbDir, "amanah.trace.db").delete()

            // Only top-level files are copied here. The attachment and signature subfolders are
            // handled separately below.
            stagingDir.listFiles()?.forEach { f ->
                if (f.isFile) f.copyTo(File(dbDir, f.name), overwrite = true)
            }

            // Restore justificatif files if present in the backup
            val stagedJustificatifs = File(stagingDir, "justificatifs")
            if (stagedJustificatifs.exists()) {
                val destDir = AttachmentPaths.baseDir()
                // The target folder is wiped before copying, so attachments missing from the
                // backup do not survive. If the backup has no such folder, the current files are
                // left as they are.
                destDir.deleteRecursively()
                stagedJustificatifs.copyRecursively(destDir, overwrite = true)
            }

            // Restore scanned-signature files if present in the backup
            val stagedSignatures = File(stagingDir, "signatures")
            if (stagedSignatures.exists()) {
                val destDir = SignatureStampPaths.baseDir()
                destDir.deleteRecursively()
                stagedSignatures.copyRecursively(destDir, overwrite = true)
            }

            // Re-inject license so the user stays activated after restore.
            if (savedLicense.isNotEmpty()) {
                // The file is re-read because it may now be the restored one. Its other keys,
                // including db_secret, stay as restored, and only the licence keys are forced
                // back.
                val props = Properties().also { p -> if (settingsFile.exists()) settingsFile.inputStream().use { p.load(it) } }
                savedLicense.forEach { (k, v) -> props.setProperty(k, v) }
                settingsFile.outputStream().use { props.store(it, "Amanah Compta — auto-generated") }
            }

            flagFile.delete()
            stagingDir.deleteRecursively()
        }
    }

    /**
     * Returns generated admin credentials only in SERVER mode, and only when no account exists
     * yet. In every other case it returns null.
     */
    fun init(mode: DbMode = DbMode.LOCAL, serverIp: String = ""): Pair<String, String>? {
        val dbDir  = File(System.getProperty("user.home"), ".amanah-compta").apply { mkdirs() }
        val dbFile = File(dbDir, "amanah").absolutePath

        val url = when (mode) {
            // AUTO_SERVER lets a second local process open the same file. DB_CLOSE_DELAY=-1 keeps
            // the database open for the JVM's lifetime even when no connection is held.
            DbMode.LOCAL  -> "jdbc:h2:file:$dbFile;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1"
            DbMode.SERVER -> {
                // Port 9092 must match the client URL below. "-tcpAllowOthers" accepts connections
                // from other machines, not only localhost.
                h2Server = Server.createTcpServer("-tcp", "-tcpAllowOthers", "-tcpPort", "9092").start()
                "jdbc:h2:file:$dbFile;DB_CLOSE_DELAY=-1;LOCK_MODE=1"
            }
            // H2 resolves "~" on the server side, so this path points at the server's own database
            // file. serverIp is only used in this mode.
            DbMode.CLIENT -> "jdbc:h2:tcp://$serverIp:9092/~/.amanah-compta/amanah"
        }

        // This must run before any transaction block. Transactions without an explicit database
        // use the last Database.connect, which is the authenticated one.
        val dbSecret = connectWithAuthentication(mode, url)

        // The seed order matters: mergeServiceAccounts only runs when the canonical "SERVICES"
        // account exists, so seedDefaultVirtualAccounts has to come before it. Otherwise the
        // misnamed "SERVICE" account is left in place.
        transaction {
            SchemaUtils.createMissingTablesAndColumns(
                PolesTable, ProjectsTable, DonorsTable, DonationsTable,
                CollectionsTable, CashRegistersTable, CashBudgetAllocationsTable,
                CashMovementsTable, DonationPledgesTable, SettingsTable,
                VirtualAccountsTable, VirtualTransactionsTable,
                LoansTable, LoanAllocationsTable, LoanRepaymentsTable,
                CotisationsTable, CotisantsTable, ServicesTable, GoodsSalesTable,
                CashMonthlyClosuresTable,
                GlobalExpensesTable, ExpenseAllocationsTable, GlobalExpensePaymentsTable,
                RecurringDonationsTable, RecurringDonationPaymentsTable,
                ImportTemplatesTable, ImportBatchesTable, RevenusDiversTable,
                // Auth + comptabilité
                AccountsTable,
                AccountPermissionsTable,
                ChartOfAccountsTable,
                JournalCountersTable,
                JournalEntriesTable,
                JournalLinesTable,
                // Immobilisations
                ImmobilisationsTable,
                ImmobilisationAllocationsTable,
                ImmobilisationPaymentsTable,
                // Clôture exercice comptable
                FiscalYearClosuresTable,
                // Bénévolat
                BenevolatTable,
                // Subventions
                SubventionsTable,
                SubventionTranchesTable,
                // Comptes bancaires
                BankAccountsTable,
                // Justificatifs / pièces comptables
                AttachmentsTable,
                // Factures fournisseurs
                InvoicesTable,
                // Rapprochement bancaire
                BankStatementLinesTable,
                // Signature — cachets scannés
                SignatureStampsTable,
                // Bank CSV import — résolution mémorisée des libellés bancaires
                BankLabelMappingsTable,
                // Bank CSV import — répartition multi-comptes d'une même ligne bancaire
                BankLabelMappingAllocationsTable,
                // Legs, donations & libéralités
                LegsDonationsTable,
                // Annexes
                AnnexeDeclarationsTable,
                // Parties liées
                PartiesLieesTable,
                // Engagements hors bilan
                EngagementsHorsBilanTable,
            )
            seedDefaultPoles()
            seedDefaultVirtualAccounts()
            mergeServiceAccounts()          // fixe les SERVICE avec mauvaise category → fusion vers SERVICES
            removeOrphanCotisationAccount()
            removeTresorerieAccount()
            removeOrphanCollectesAccount()
            migrateDonationDepositDates()
            backfillCotisantsIfNeeded()     // lie les cotisations orphelines aux membres du répertoire
            seedChartOfAccounts()           // seed PCG des comptes utilisés par les comptes associatifs
            seedJournalCounters()           // 4 compteurs CA/AC/VE/OD
            seedDefaultBankAccount()        // crée le compte bancaire par défaut si table vide
        }

        // Reconstitue les écritures de grand livre manquantes, hors de la
        // transaction de schéma ci-dessus.
        backfillMissingJournalEntries()

        if (mode == DbMode.SERVER) {
            val accountRepo = AccountRepositoryImpl()
            // In SERVER mode dbSecret is never null, because both non-client branches return a
            // value. The empty-string fallback only satisfies the type.
            authServer = AuthServer.start(accountRepo, dbSecret ?: "")
            // authServer was assigned on the line above, so the assertion always holds here.
            discoveryServer = DiscoveryServer.start(authServer!!.connectionCode)
            return seedDefaultAdmin(accountRepo)
        }
        return null
    }

    /**
     * Seed des constantes (pôles, comptes de service, compteurs de journaux,
     * compte bancaire par défaut, plan comptable PCG) SANS lancer le serveur
     * d'authentification. Destiné aux tests Exposed unitaires qui ont besoin
     * des tables ORM à l'état initial attendu par l'app en production.
     *
     * NE PAS utiliser en production — l'app passe toujours par [init].
     */
    internal fun seedForTests() {
        // Unlike init, this runs no migrations, backfills or servers.
        transaction {
            seedDefaultPoles()
            seedDefaultVirtualAccounts()
            seedChartOfAccounts()
            seedJournalCounters()
            seedDefaultBankAccount()
        }
    }

    // ── Authentification BDD ──────────────────────────────────────────────────

    /**
     * Connecte la base de données avec authentification H2.
     *
     * CLIENT : utilise le mot de passe partagé par le serveur (lu depuis settings.properties).
     * LOCAL/SERVER : génère un mot de passe aléatoire à la première utilisation,
     *   ou le lit depuis settings.properties s'il existe déjà.
     *
     * Retourne le secret utilisé, communiqué aux clients LAN.
     */
    private fun connectWithAuthentication(mode: DbMode, url: String): String? {
        // With no client_db_secret stored, the client connects with an empty password.
        if (mode == DbMode.CLIENT) {
            val secret = readClientDbSecret()
            Database.connect(url, driver = "org.h2.Driver", user = "sa", password = secret ?: "")
            return secret
        }

        // An existing db_secret is reused as is. The random password is generated only when none
        // is stored.
        val existingSecret = readDbSecret()
        if (existingSecret != null) {
            Database.connect(url, driver = "org.h2.Driver", user = "sa", password = existingSecret)
            return existingSecret
        }

        val db = run {
            // Exposed connects lazily, so "SELECT 1" forces a real login. This shows whether "sa"
            // with an empty password works. If it fails, the fallback connects without credentials
            // and creates "sa" as admin.
            try {
                Database.connect(url, driver = "org.h2.Driver", user = "sa", password = "")
                    .also { db -> transaction(db) { exec("SELECT 1") } }
            } catch (e: Exception) {
                Database.connect(url, driver = "org.h2.Driver").also { db ->
                    transaction(db) { exec("CREATE USER IF NOT EXISTS sa PASSWORD '' ADMIN") }
                }
            }
        }
        val newSecret = PasswordUtil.generateRandomToken(24)
        // This sets a random 24-character password for "sa" and persists it. The reconnect below
        // then makes later default transactions use the new password instead of the empty one.
        transaction(db) { exec("ALTER USER sa SET PASSWORD '$newSecret'") }
        writeDbSecret(newSecret)
        // This must be the last connect in this method, because it becomes the default database
        // for init.
        Database.connect(url, driver = "org.h2.Driver", user = "sa", password = newSecret)
        return newSecret
    }

    private fun readDbSecret(): String? {
        val propsFile = File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
        if (!propsFile.exists()) return null
        val props = Properties().also { p -> propsFile.inputStream().use { p.load(it) } }
        // A blank value is treated the same as an absent key.
        return props.getProperty("db_secret", "").ifBlank { null }
    }

    /**
     * The client secret lives under its own key, so a machine's own db_secret is never used to
     * reach a remote server.
     */
    private fun readClientDbSecret(): String? {
        val propsFile = File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
        if (!propsFile.exists()) return null
        val props = Properties().also { p -> propsFile.inputStream().use { p.load(it) } }
        return props.getProperty("client_db_secret", "").ifBlank { null }
    }

    private fun writeDbSecret(secret: String) {
        val propsFile = File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
        propsFile.parentFile.mkdirs()
        val props = Properties()
        // Existing properties are loaded and rewritten, so licence and other settings survive the
        // update.
        if (propsFile.exists()) propsFile.inputStream().use { props.load(it) }
        props.setProperty("db_secret", secret)
        propsFile.outputStream().use { props.store(it, "Amanah Compta — auto-generated") }
    }

    fun stopServer() {
        // Each server is stopped only if it was started. The fields are not reset afterwards.
        h2Server?.stop()
        authServer?.stop()
        discoveryServer?.stop()
    }

    // ── Migrations ───────────────────────────────────────────────────────────

    internal fun seedDefaultVirtualAccounts() {
        // Accounts are matched by categoryKey only. An existing row with the same key is never
        // renamed or retyped.
        listOf(
            Triple(VirtualAccountType.DONATION,       "GENERAL",         "Dons généraux"),
            Triple(VirtualAccountType.COLLECTION,     "COLLECTION",      "Collectes"),
            Triple(VirtualAccountType.SERVICE,        "SERVICES",        "Prestations de services"),
            Triple(VirtualAccountType.GOODS,          "GOODS",           "Matériel vendu"),
            Triple(VirtualAccountType.LOAN,           "LOANS",           "Prêts (Qard Hassan)"),
            Triple(VirtualAccountType.REVENUS_DIVERS, "REVENUS_DIVERS",  "Revenus divers"),
        ).forEach { (type, key, name) ->
            val exists = VirtualAccountsTable.selectAll()
                .where { VirtualAccountsTable.categoryKey eq key }
                .count() > 0L
            if (!exists) {
                VirtualAccountsTable.insert {
                    it[VirtualAccountsTable.name]        = name
                    it[VirtualAccountsTable.type]        = type.name
                    it[VirtualAccountsTable.categoryKey] = key
                    it[VirtualAccountsTable.createdAt]   = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Supprime le compte virtuel "COTISATIONS" s'il existe
     * et qu'il n'a pas de transactions.
     */
    private fun removeOrphanCotisationAccount() {
        // singleOrNull returns null for zero or several matches. With duplicates, nothing is
        // removed.
        val account = VirtualAccountsTable.selectAll()
            .where { VirtualAccountsTable.categoryKey eq "COTISATIONS" }
            .singleOrNull() ?: return
        val accountId = account[VirtualAccountsTable.id]
        val hasTransactions = VirtualTransactionsTable.selectAll()
            .where { VirtualTransactionsTable.accountId eq accountId }
            .count() > 0L
        // The account is kept as soon as it has at least one transaction.
        if (!hasTransactions) {
            VirtualAccountsTable.deleteWhere { VirtualAccountsTable.id eq accountId }
        }
    }

    /**
     * Fusionne les comptes SERVICE créés avec le mauvais categoryKey ("SERVICE")
     * vers le compte canonique "SERVICES".
     * Réassigne les transactions du compte "SERVICE" au compte "SERVICES",
     * puis supprime "SERVICE".
     */
    private fun mergeServiceAccounts() {
        // The merge needs exactly one "SERVICE" account and exactly one "SERVICES" account.
        // Otherwise it does nothing.
        val wrongAccount = VirtualAccountsTable.selectAll()
            .where { (VirtualAccountsTable.categoryKey eq "SERVICE") and (VirtualAccountsTable.type eq "SERVICE") }
            .singleOrNull() ?: return
        val wrongId = wrongAccount[VirtualAccountsTable.id]

        val canonicalAccount = VirtualAccountsTable.selectAll()
            .where { (VirtualAccountsTable.categoryKey eq "SERVICES") and (VirtualAccountsTable.type eq "SERVICE") }
            .singleOrNull() ?: return
        val canonicalId = canonicalAccount[VirtualAccountsTable.id]

        // Réassigne les transactions vers le compte canonique
        VirtualTransactionsTable.update({ VirtualTransactionsTable.accountId eq wrongId }) {
            it[VirtualTransactionsTable.accountId] = canonicalId
        }
        // Transactions are moved first, so no row still points at the deleted id.
        VirtualAccountsTable.deleteWhere { VirtualAccountsTable.id eq wrongId }
    }

    /**
     * Supprime le compte COLLECTES et ses transactions.
     * Les collectes utilisent le compte COLLECTION (categoryKey="COLLECTION").
     */
    private fun removeOrphanCollectesAccount() {
        val account = VirtualAccountsTable.selectAll()
            .where { VirtualAccountsTable.categoryKey eq "COLLECTES" }
            .singleOrNull() ?: return
        val accountId = account[VirtualAccountsTable.id]
        // Unlike COTISATIONS, this account is removed even with transactions; those are deleted
        // first.
        VirtualTransactionsTable.deleteWhere { VirtualTransactionsTable.accountId eq accountId }
        VirtualAccountsTable.deleteWhere { VirtualAccountsTable.id eq accountId }
    }

    /**
     * Supprime le compte TRESORERIE et ses transactions.
     */
    private fun removeTresorerieAccount() {
        val account = VirtualAccountsTable.selectAll()
            .where { VirtualAccountsTable.categoryKey eq "TRESORERIE" }
            .singleOrNull() ?: return
        val accountId = account[VirtualAccountsTable.id]
        VirtualTransactionsTable.deleteWhere { VirtualTransactionsTable.accountId eq accountId }
        VirtualAccountsTable.deleteWhere { VirtualAccountsTable.id eq accountId }
    }

    // ── Comptabilité — seeds ─────────────────────────────────────────────────

    /** Seed des comptes PCG utilisés par les mappings (dons, dépenses, comptes spéciaux).
     *  Idempotent : n'insère que les comptes manquants. */
    internal fun seedChartOfAccounts() {
        // Several mappings can share one account number. distinctBy keeps the first label, and
        // existing rows are never relabelled.
        val all = buildList {
            add(PcgMapping.BANQUE)
            add(PcgMapping.CAISSE)
            add(PcgMapping.ATTENTE)
            // Dons — un compte par catégorie.
            DonationCategory.values().forEach { add(PcgMapping.forDonation(it)) }
            add(PcgMapping.forProject())
            add(PcgMapping.COTISATION)
            add(PcgMapping.SERVICE)
            add(PcgMapping.GOODS_SALE)
            add(PcgMapping.COLLECTION)
            add(PcgMapping.REVENU_DIVERS)
            add(PcgMapping.PLEDGE)
            add(PcgMapping.LOAN_IN)
            add(PcgMapping.LOAN_OUT)
            add(PcgMapping.IMMOBILISATIONS_CORPORELLES) // immobilisations
            add(PcgMapping.DOTATIONS_AMORTISSEMENTS)
            add(PcgMapping.AMORTISSEMENTS_CUMULES)
            add(PcgMapping.VALEUR_COMPTABLE_CESSIONS)
            add(PcgMapping.PRODUITS_CESSIONS)
            add(PcgMapping.ENGAGEMENTS_RESSOURCES_AFFECTEES) // clôture
            add(PcgMapping.FONDS_DEDIES)
            add(PcgMapping.REPRISE_FONDS_DEDIES)
            add(PcgMapping.BENEVOLAT_CHARGE) // bénévolat
            add(PcgMapping.BENEVOLAT_PRODUIT)
            add(PcgMapping.SUBVENTION) // subventions
            add(PcgMapping.FOURNISSEURS) // factures fournisseurs
            add(PcgMapping.SUBVENTIONS_A_RECEVOIR) // comptabilité d'engagement
            add(PcgMapping.FOURNISSEURS_FNP)       // idem (fournisseurs à payer)
            add(PcgMapping.CHARGES_CONSTATEES_AVANCE)
            add(PcgMapping.PRODUITS_CONSTATES_AVANCE)
            // Dépenses : un compte PCG par GlobalExpenseCategory
            GlobalExpenseCategory.values().forEach { add(PcgMapping.forExpense(it)) }
        }.distinctBy { it.number }
        all.forEach { pcg ->
            val exists = ChartOfAccountsTable.selectAll()
                .where { ChartOfAccountsTable.number eq pcg.number }
                .count() > 0L
            if (!exists) {
                ChartOfAccountsTable.insert {
                    it[number]   = pcg.number
                    it[label]    = pcg.label
                    it[classe]   = pcg.classe
                    it[createdAt] = System.currentTimeMillis()
                }
            }
        }
    }

    /** Seed les 4 compteurs de journaux manquants (idempotent). Chaque compteur
     *  démarre au plus grand entryNumber existant du journal, ou à 0 s'il n'y en a pas. */
    internal fun seedJournalCounters() {
        // Each counter starts at the highest existing entryNumber, so numbering continues after
        // existing entries. For example, entries up to 57 in VE give lastEntryNumber 57. Existing
        // counters are not changed.
        listOf("CA", "AC", "VE", "OD").forEach { code ->
            val exists = JournalCountersTable.selectAll()
                .where { JournalCountersTable.journalCode eq code }
                .count() > 0L
            if (!exists) {
                val current = JournalEntriesTable
                    .select(JournalEntriesTable.entryNumber.max())
                    .where { JournalEntriesTable.journalCode eq code }
                    .singleOrNull()?.get(JournalEntriesTable.entryNumber.max()) ?: 0
                JournalCountersTable.insert {
                    it[journalCode]      = code
                    it[lastEntryNumber]  = current
                }
            }
        }
    }

    /**
     * Seed le compte bancaire par défaut (compte PCG banque) si la table
     * des comptes bancaires est vide. Idempotent : ne touche pas si déjà peuplée.
     */
    internal fun seedDefaultBankAccount() {
        // Any existing bank account, default or not, stops the seed.
        if (BankAccountsTable.selectAll().count() > 0L) return
        BankAccountsTable.insert {
            it[name]         = PcgMapping.BANQUE.label
            it[pcgNumber]    = PcgMapping.BANQUE.number
            it[isDefault]    = true
            it[createdAt]    = System.currentTimeMillis()
        }
    }

    /** Backfill : reconstitue les écritures de grand livre manquantes pour
     *  l'historique existant.
     *
     *  Appelée uniquement après la transaction de seed du schéma.
     */
    private fun backfillMissingJournalEntries() = runBlocking {
        val accountingRepo   = AccountingRepositoryImpl()
        val fiscalYearRepo   = FiscalYearRepositoryImpl()
        val bankAccountRepo  = BankAccountRepositoryImpl(accountingRepo)
        val bankStatementRepo = BankStatementLineRepositoryImpl()
        val vaRepo           = VirtualAccountRepositoryImpl(accountingRepo, fiscalYearRepo, bankAccountRepo, bankStatementRepo)
        val created = vaRepo.backfillMissingJournalEntries()
        if (created > 0) {
            println("Comptabilité — $created écriture(s) de grand livre reconstituée(s) pour l'historique existant.")
        }
    }

    /**
     * This only runs when no account exists at all. The password is returned in plain text once,
     * and only its hash and salt are stored.
     */
    private fun seedDefaultAdmin(repo: AccountRepositoryImpl): Pair<String, String>? = runBlocking {
        if (!repo.isEmpty()) return@runBlocking null
        // The random suffix gives a username of the form "admin_" plus 6 token characters.
        val username = "admin_" + PasswordUtil.generateRandomToken(6)
        val plainPassword = PasswordUtil.generateRandomToken(16)
        val salt = PasswordUtil.generateSalt()
        val hash = PasswordUtil.hash(plainPassword, salt)
        val account = UserAccount(username = username, role = AccountRole.ADMIN, mustChangeCredentials = true)
        repo.insert(account, hash, salt)
        username to plainPassword
    }

    /**
     * Deposited donations without a date get the current time, not their real deposit date. Once
     * dated, they are skipped on later runs.
     */
    private fun migrateDonationDepositDates() {
        DonationsTable.update(
            where = { (DonationsTable.status eq "DEPOSITED") and (DonationsTable.bankDepositDate.isNull()) }
        ) { it[bankDepositDate] = System.currentTimeMillis() }
    }

    /**
     * Backfill des cotisations dont [CotisationsTable.memberId] est NULL.
     *
     * Stratégie : matching prénom+nom case-insensitive. Si une entrée du
     * répertoire correspond, on relie. Sinon on auto-crée une entrée
     * minimaliste avec juste nom + prénom.
     *
     * Idempotent — ne touche que les cotisations avec memberId IS NULL.
     * Une fois toutes les cotisations liées, le backfill est un no-op pour
     * les schémas existants.
     */
    private fun backfillCotisantsIfNeeded() {
        // Charge les cotisations orphelines (memberId null).
        val orphans = CotisationsTable.selectAll()
            .where { CotisationsTable.memberId.isNull() }
            .map { Triple(it[CotisationsTable.id], it[CotisationsTable.firstName], it[CotisationsTable.lastName]) }
        if (orphans.isEmpty()) return

        // Cache local des matchings (prénom+nom → memberId) pour éviter des
        // requêtes répétées si plusieurs cotisations partagent le même membre.
        val matchCache = mutableMapOf<Pair<String, String>, Int>()

        for ((orphanId, firstName, lastName) in orphans) {
            // Names are compared in lower case, so "Ali Ben" and "ali ben" link to the same
            // directory entry.
            val key = firstName.lowercase() to lastName.lowercase()
            // The cache also holds newly inserted ids, so later orphans with the same name reuse
            // the created entry instead of inserting again.
            val memberId = matchCache.getOrPut(key) {
                val existing = CotisantsTable.selectAll()
                    .where {
                        (CotisantsTable.firstName.lowerCase() eq key.first) and
                                (CotisantsTable.lastName.lowerCase() eq key.second)
                    }
                    .singleOrNull()
                existing?.get(CotisantsTable.id)
                    ?: CotisantsTable.insert {
                        it[CotisantsTable.firstName] = firstName
                        it[CotisantsTable.lastName]  = lastName
                        it[createdAt]                = System.currentTimeMillis()
                    }.let { stmt -> stmt[CotisantsTable.id] }
            }
            CotisationsTable.update({ CotisationsTable.id eq orphanId }) {
                it[CotisationsTable.memberId] = memberId
            }
        }
    }

    internal fun seedDefaultPoles() {
        val count = PolesTable.selectAll().count()
        // Defaults are inserted only into an empty table. Deleting one pole does not bring it
        // back.
        if (count == 0L) {
            Pole.defaults.forEach { name ->
                PolesTable.insert { it[PolesTable.name] = name }
            }
        }
    }
}
