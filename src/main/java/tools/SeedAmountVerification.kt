package tools

import db.DatabaseFactory
import db.DbMode

import java.util.Calendar

import kotlinx.coroutines.runBlocking

import model.Cotisation
import model.Donation
import model.DonationCategory
import model.Donor
import model.GoodsSale
import model.MosqueeCollection
import model.PaymentMethod
import model.RevenuDivers
import model.RevenuDiversCategory
import model.ServiceItem

import repository.AccountingRepositoryImpl
import repository.BankAccountRepositoryImpl
import repository.BankStatementLineRepositoryImpl
import repository.CollectionRepositoryImpl
import repository.CotisantRepositoryImpl
import repository.CotisationRepositoryImpl
import repository.DonationRepositoryImpl
import repository.DonorRepositoryImpl
import repository.FiscalYearRepositoryImpl
import repository.GoodsSaleRepositoryImpl
import repository.RevenusDiversRepositoryImpl
import repository.ServiceRepositoryImpl
import repository.VirtualAccountRepositoryImpl

/**
 * Seeds a minimal, **known-total** dataset into the LOCAL database to verify
 * the dashboard and treasury screens against amounts that are easy to check
 * by hand.
 *
 * What it inserts:
 *  - 3 donations of category GENERAL (100 €, 200 €, 500 € — the last one
 *    40 days ago) and one 150 € ZAKAT_MAL donation.
 *  - 2 PROJECT donations on 2 different projects ("Rénovation Toit",
 *    "Achat Tapis"), which the dashboard should sum into a single
 *    `Autres projets` card (350 €).
 *  - one 120 € cotisation, one 80 € prestation, one 50 € matériel sale,
 *    one 60 € revenu divers, one 100 € collecte — each on its own card.
 *
 * The expected amounts for each screen are printed at the end.
 */
fun main() {
    // Must run before any repository is used, because all inserts below go to the LOCAL database.
    DatabaseFactory.init(DbMode.LOCAL)

    val accountingRepo = AccountingRepositoryImpl()
    val fiscalYearRepo = FiscalYearRepositoryImpl()
    val bankAccountRepo = BankAccountRepositoryImpl(accountingRepo)
    val bankStatementLineRepo = BankStatementLineRepositoryImpl()
    // The virtual-account repository takes the four repositories above, so they must be built
    // first; the revenue repositories below all receive it.
    val vaRepo = VirtualAccountRepositoryImpl(accountingRepo, fiscalYearRepo, bankAccountRepo, bankStatementLineRepo)

    val donationRepo = DonationRepositoryImpl(vaRepo)
    val donorRepo = DonorRepositoryImpl()
    val cotisationRepo = CotisationRepositoryImpl(vaRepo, CotisantRepositoryImpl())
    val serviceRepo = ServiceRepositoryImpl(vaRepo)
    val goodsRepo = GoodsSaleRepositoryImpl(vaRepo)
    val revenusDiversRepo = RevenusDiversRepositoryImpl(vaRepo, accountingRepo, fiscalYearRepo)
    val collectionRepo = CollectionRepositoryImpl(vaRepo)

    val now = Calendar.getInstance()
    val currentYear = now.get(Calendar.YEAR)

    // n is an Int but DayMs is a Long, so the product is computed in Long and cannot overflow;
    // daysAgo(40) subtracts 3,456,000,000 ms.
    fun daysAgo(n: Int) = System.currentTimeMillis() - n * DayMs

    runBlocking {
        // --- Dons : total attendu sur le compte "Dons" agrégé = 950 ---
        println("== Dons (compte \"Dons\" agrégé sur Dashboard) ==")
        // Every call creates a new donor, so the printed totals match only a database with no
        // earlier run of this seed.
        donationRepo.insert(Donation(donorId = insertDonor(donorRepo, "Vérif A"), donorName = "Vérif A", amount = 100.0, date = daysAgo(2), paymentMethod = PaymentMethod.CARD, category = DonationCategory.GENERAL))
        donationRepo.insert(Donation(donorId = insertDonor(donorRepo, "Vérif B"), donorName = "Vérif B", amount = 200.0, date = daysAgo(5), paymentMethod = PaymentMethod.CARD, category = DonationCategory.GENERAL))
        donationRepo.insert(Donation(donorId = insertDonor(donorRepo, "Vérif C"), donorName = "Vérif C", amount = 500.0, date = daysAgo(40), paymentMethod = PaymentMethod.CARD, category = DonationCategory.GENERAL)) // mois précédent
        donationRepo.insert(Donation(donorId = insertDonor(donorRepo, "Vérif D"), donorName = "Vérif D", amount = 150.0, date = daysAgo(1), paymentMethod = PaymentMethod.CARD, category = DonationCategory.ZAKAT_MAL)) // autre catégorie, ne doit PAS entrer dans le total GENERAL
        println("  GENERAL : 100+200+500 = 800 € (dont 300 € ce mois-ci) — ZAKAT_MAL : 150 €")

        // --- Projets : 2 comptes "Autres projets" distincts = 250 + 100 = 350 si agrégés ---
        println("== Projets (2 comptes distincts, pour tester l'agrégation \"Autres projets\") ==")
        donationRepo.insert(
            Donation(
                donorId = insertDonor(donorRepo, "Vérif Projet 1"),
                donorName = "Vérif Projet 1",
                amount = 250.0,
                date = daysAgo(3),
                paymentMethod = PaymentMethod.TRANSFER,
                category = DonationCategory.PROJECT,
                projectLabel = "Rénovation Toit",
            )
        )
        donationRepo.insert(
            Donation(
                donorId = insertDonor(donorRepo, "Vérif Projet 2"),
                donorName = "Vérif Projet 2",
                amount = 100.0,
                date = daysAgo(3),
                paymentMethod = PaymentMethod.TRANSFER,
                category = DonationCategory.PROJECT,
                projectLabel = "Achat Tapis",
            )
        )
        println("  Rénovation Toit : 250 € — Achat Tapis : 100 €")

        // --- Autres sources : 1 compte chacune, ne doivent PAS apparaître comme projet ---
        println("== Cotisations / Prestations / Matériel / Revenus divers / Collectes (1 compte chacun) ==")
        // period is a string, so the current year is converted.
        cotisationRepo.insert(Cotisation(firstName = "", lastName = "Vérif", amount = 120.0, period = currentYear.toString(), date = daysAgo(4)))
        serviceRepo.insert(ServiceItem(0, "Vérif", "Service", "Test montant", 80.0, daysAgo(6)))
        // 2 × 25.0 = 50 is the expected Matériel amount, stored as totalAmount.
        goodsRepo.insert(GoodsSale(itemName = "Vérif Matériel", quantity = 2, unitPrice = 25.0, totalAmount = 50.0, date = daysAgo(7)))
        revenusDiversRepo.insert(RevenuDivers(amount = 60.0, category = RevenuDiversCategory.AUTRE, date = daysAgo(8)))
        // The two parts add to the expected collecte: 20 + 80 = 100.
        collectionRepo.insert(MosqueeCollection(eventName = "Vérif Collecte", date = daysAgo(9), amountCoins = 20.0, amountBills = 80.0, responsible = "Imam", validator1 = "Trésorier"))
        println("  Cotisations : 120 € — Prestations : 80 € — Matériel : 50 € — Revenus divers : 60 € — Collectes : 100 €")

        // 800 GENERAL + 150 ZAKAT_MAL + 350 projects + 120 + 80 + 50 + 60 + 100 = 1710, the figure
        // printed for both screens.
        val totalTreasury = 950.0 + 350.0 + 120.0 + 80.0 + 50.0 + 60.0 + 100.0

        println("\n✅ Seed de vérification terminé.")
        println("\n— Attendu sur DASHBOARD —")
        println("  Section \"Solde des comptes\" : card \"Dons\" agrégé = 950 € (2 catégories) ; \"Rénovation Toit\" et \"Achat Tapis\" agrégés en une seule card \"Autres projets\" = 350 € (2 projets) ; Cotisations/Prestations/Matériel/Revenus divers/Collectes chacun sur sa propre card avec le montant ci-dessus.")
        // 800 is everything within 1 to 5 days (100 + 200 + 150 + 250 + 100), and adding the
        // 40-day 500 gives 1300; this holds only when those offsets land in the current month and
        // year.
        println("  KPI \"Dons ce mois-ci\" (toutes catégories) = 800 €. KPI \"Dons cette année\" (toutes catégories) = 1 300 €.")
        println("  \"Trésorerie globale\" = $totalTreasury €")
        println("\n— Attendu sur TRÉSORERIE (écran, liste à plat, sans agrégation) —")
        println("  Dons - GENERAL = 800 € | Dons - ZAKAT_MAL = 150 € | Rénovation Toit = 250 € | Achat Tapis = 100 €")
        println("  Cotisations = 120 € | Prestations = 80 € | Matériel = 50 € | Revenus divers = 60 € | Collectes = 100 €")
        println("  Solde total (bandeau du haut) = $totalTreasury €")
    }
}

/**
 * Returns the new donor's id; address is left empty.
 */
private suspend fun insertDonor(donorRepo: DonorRepositoryImpl, label: String): Int =
    donorRepo.insert(Donor(lastName = label, address = ""))

/**
 * 24 × 60 × 60 × 1000 milliseconds in one day.
 */
private const val DayMs = 86_400_000L
