package tools

import db.DatabaseFactory
import db.DbMode
import kotlinx.coroutines.runBlocking
import model.GlobalExpense
import model.GlobalExpenseCategory
import repository.AccountingRepositoryImpl
import repository.AttachmentRepositoryImpl
import repository.BankAccountRepositoryImpl
import repository.BankStatementLineRepositoryImpl
import repository.FiscalYearRepositoryImpl
import repository.GlobalExpenseRepositoryImpl
import repository.VirtualAccountRepositoryImpl
import java.util.Calendar

/**
 * Outil de test : crée une dépense unique
 *  - facturée le 10/01 d'un exercice N,
 *  - réellement reçue le 20/12 de l'exercice N-1,
 * en remontant depuis l'année en cours − 1 jusqu'à trouver une paire d'exercices
 * dont aucun n'est verrouillé.
 *
 * Il reste ensuite, dans l'application, à clôturer puis verrouiller uniquement
 * l'exercice de la facture : la suppression de la dépense doit alors être refusée.
 */
fun main() {
    // Must run before the repositories below are built and queried.
    DatabaseFactory.init(DbMode.LOCAL)

    val accountingRepo = AccountingRepositoryImpl()
    val fiscalYearRepo = FiscalYearRepositoryImpl()
    val bankAccountRepo = BankAccountRepositoryImpl(accountingRepo)
    val bankStatementLineRepo = BankStatementLineRepositoryImpl()
    // The same accountingRepo instance is shared by every repository that needs one.
    val vaRepo = VirtualAccountRepositoryImpl(
        accountingRepo,
        fiscalYearRepo,
        bankAccountRepo,
        bankStatementLineRepo,
    )
    val globalExpenseRepo = GlobalExpenseRepositoryImpl(
        vaRepo = vaRepo,
        attachmentRepo = AttachmentRepositoryImpl(),
        accountingRepo = accountingRepo,
        fiscalYearRepo = fiscalYearRepo,
    )

    runBlocking {
        // Exercices par paire (facture N → réception N-1). On cherche une paire dont
        // NI l'année de la facture NI celle d'avant NE SOIENT déjà verrouillées,
        // en descendant d'une année à chaque échec.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // With current year Y, the first pair tried is invoice Y−1 with reception Y−2.
        var factureYear = currentYear - 1
        while (true) {
            // A year with no closure record counts as unlocked, since null never equals true.
            val lockedCurrent = fiscalYearRepo.getClosure(factureYear)?.locked == true
            if (!lockedCurrent && fiscalYearRepo.getClosure(factureYear - 1)?.locked != true) break
            factureYear -= 1
            // Only invoice years Y−1 down to Y−20 are tried. Reaching Y−21 aborts.
            if (factureYear < currentYear - 20) {
                println(
                    "Aucune paire d'années libres (ni verrouillées) trouvée dans les 20 " +
                        "dernières années — abandon.",
                )
                // Exits without inserting anything.
                return@runBlocking
            }
        }
        val receptionYear = factureYear - 1

        val accounts = vaRepo.getAll()
        // Takes whichever account getAll returns first.
        val account = accounts.firstOrNull()
        if (account == null) {
            println("Aucun compte virtuel trouvé en base — impossible de créer la dépense de test.")
            return@runBlocking
        }

        // The two dates fall in consecutive years, matching the pair checked above, so only the
        // invoice year gets locked.
        val facturationDate = dateAt(factureYear, Calendar.JANUARY, 10)
        val receptionDate = dateAt(receptionYear, Calendar.DECEMBER, 20)

        val testExpense = GlobalExpense(
            label = "TEST Phase K — verrouillage croisé",
            supplier = "Fournisseur test",
            amount = 500.0,
            date = facturationDate,
            category = GlobalExpenseCategory.UTILITIES,
            dateReceptionReelle = receptionDate,
        )

        // Répartition entièrement sur le premier compte virtuel.
        val allocations = listOf(account.id to 100.0)
        globalExpenseRepo.insert(testExpense, allocations, false)

        println("Dépense de test créée sur le compte \"${account.name}\" :")
        println("  - Date de facture (exercice à verrouiller) : 10/01/$factureYear")
        println("  - Date de réception réelle (exercice à laisser ouvert) : 20/12/$receptionYear")
        println()
        println("Étapes suivantes dans l'appli :")
        println("  1. Journal -> clôtures d'exercice -> Clôturer puis Verrouiller UNIQUEMENT $factureYear (pas $receptionYear).")
        println("  2. Dépenses -> ouvrir \"TEST Phase K — verrouillage croisé\" -> Supprimer -> doit être refusé.")
    }
}

/**
 * month is a zero-based Calendar constant. The time is set to noon with zeroed milliseconds so
 * that a time-zone offset of up to twelve hours keeps the same calendar day.
 */
private fun dateAt(year: Int, month: Int, day: Int): Long =
    Calendar.getInstance().apply {
        set(year, month, day, 12, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
