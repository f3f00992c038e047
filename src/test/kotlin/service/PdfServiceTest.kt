/*
 * Calls each PdfService generator on seeded data, reads the written PDF back as text and checks
 * that names with "&" and "<" appear unchanged. seed runs once before every test, starting TestEnv
 * and pointing the PDF output to a folder under its home. The service is built lazily so it is
 * only created after that setup.
 */
package service

import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import model.*
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import repository.*
import testsupport.TestEnv

/** Every PdfService member on data of year 2031, read back from the written PDF. */
class PdfServiceTest {
    companion object {
        const val Y = 2031
        lateinit var out: File
        /**
         * by lazy delays construction until the first test uses it, by which time seed has run.
         */
        val pdf by lazy { PdfServiceImpl(g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g()) }
        inline fun <reified T : Any> g(): T = TestEnv.get()
        fun at(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m - 1, d, 12, 0) }.timeInMillis

        @BeforeClass @JvmStatic fun seed() = runBlocking {
            TestEnv.start()
            out = File(TestEnv.home, "pdf-out")
            val settings = g<SettingsRepository>()
            // The "&", "<" and ">" in these settings must come out as plain text in every PDF. The
            // region is left empty.
            settings.saveSettings(settings.getSettings().copy(mosqueName = "Mosquée A & B", mosqueRegion = "",
                mosqueAddress = "1 rue <Haute>", pdfOutputPath = out.path))
        }
    }

    private fun text(name: String): String {
        val f = File(out, name)
        assertTrue("$name written", f.isFile)
        // Runs of whitespace become one space, so phrases broken across lines still match.
        return PDDocument.load(f).use { PDFTextStripper().getText(it) }.replace(Regex("\\s+"), " ")
    }

    @Test fun fiscalReceiptsForPersonAndLegalEntity() = runBlocking {
        val donors = g<DonorRepository>()
        val person = donors.insert(Donor(firstName = "Jean", lastName = "Dupont & Fils", city = "Metz"))
        val company = donors.insert(Donor(company = "Société <Lumière>", isLegalEntity = true, siren = "123456789"))
        val d1 = g<DonationRepository>().insert(Donation(donorId = person, donorName = "Jean Dupont", amount = 200_000.0,
            date = at(Y, 2, 3), paymentMethod = PaymentMethod.TRANSFER, category = DonationCategory.GENERAL))
        val d2 = g<DonationRepository>().insert(Donation(donorId = company, donorName = "Lumiere", amount = 80_080.0,
            date = at(Y, 2, 4), paymentMethod = PaymentMethod.CHECK, category = DonationCategory.GENERAL))
        // The second call passes -1 twice, as the member allows.
        assertTrue(pdf.generateFiscalReceipt(d1) && pdf.generateFiscalReceipt(d2, -1, -1))
        assertEquals(false, pdf.generateFiscalReceipt(999_999))
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // The receipt file name uses the current year, the id padded to three digits and the donor
        // name.
        val t1 = text("recu-fiscal-$year-${"%03d".format(d1)}-Jean_Dupont.pdf")
        // The amounts are written in words: 200000 gives "deux cent mille euros" and 80080 gives
        // "quatre-vingt mille quatre-vingts euros".
        listOf("DUPONT & FILS", "Mosquée A & B", "deux cent mille euros", "Œuvre ou organisme", "03/02/$Y")
            .forEach { assertTrue(it, it in t1) }
        // A legal entity gets a "recu-mecenat" file instead of "recu-fiscal".
        val t2 = text("recu-mecenat-$year-${"%03d".format(d2)}-Lumiere.pdf")
        listOf("Société <Lumière>", "quatre-vingt mille quatre-vingts euros", "o Association loi 1901")
            .forEach { assertTrue(it, it in t2) }
        // Generating a receipt records its date on the donation.
        assertTrue(g<DonationRepository>().getById(d1)!!.fiscalReceiptDate != null)
    }

    @Test fun collectionSheetMonthlyAndAnnualReports() = runBlocking {
        val id = g<CollectionRepository>().insert(MosqueeCollection(eventName = "Aïd & Fête", date = at(Y, 4, 10),
            amountCoins = 12.5, amountBills = 100.0, validator1 = "Ali", notes = "x < y"))
        g<CotisationRepository>().insert(Cotisation(firstName = "A", lastName = "B", amount = 30.0, period = "$Y", date = at(Y, 4, 2)))
        val png = File(TestEnv.home, "cachet.png").also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB).apply { createGraphics().fillOval(0, 0, 200, 100) }, "png", it) }
        val stamp = g<SignatureStampRepository>().insert("Cachet", SignatureStampType.TAMPON, png.path)
        assertTrue(pdf.generateCollectionSheet(id, stampId = stamp.id))
        // In the file name each non-ASCII letter, space and "&" becomes "_": "Aïd & Fête" gives
        // "A_d___F_te".
        assertTrue("Aïd & Fête" in text("collecte-A_d___F_te-${Y}0410.pdf"))
        val images = PDDocument.load(File(out, "collecte-A_d___F_te-${Y}0410.pdf")).use { doc ->
            doc.pages.sumOf { p -> p.resources.xObjectNames.count { p.resources.isImageXObject(it) } } }
        // The stamp must appear as exactly one image across all pages.
        assertEquals(1, images)
        assertTrue(pdf.generateMonthlyReport(Y, 4))
        // 12.5 in coins and 100 in bills make 112.5, which is looked for as "112".
        assertTrue(text("bilan-$Y-04.pdf").let { "Aïd & Fête" in it && "112" in it })
        assertTrue(pdf.generateAnnualReport(Y))
        assertTrue("Mosquée A & B" in text("bilan-annuel-$Y.pdf"))
    }

    @Test fun cashRegisterForeignResourcesAndAnnexe() = runBlocking {
        val cash = g<CashRepository>()
        val reg = cash.insertRegister(CashRegister(poleName = "Pôle École", initialBalance = 50.0))
        cash.insertMovement(CashMovement(cashRegisterId = reg, date = at(Y, 5, 3), type = MovementType.EXPENSE, label = "Craies & feutres", amount = 20.0))
        assertTrue(pdf.generateCashRegisterMonthly(reg, Y, 5))
        // "Pôle École" gives "P_le__cole" by the same file-name rule.
        assertTrue("Craies & feutres" in text("caisse-P_le__cole-$Y-05.pdf"))
        val fdn = g<DonorRepository>().insert(Donor(company = "Fondation & Co", isLegalEntity = true))
        g<DonationRepository>().insert(Donation(donorId = fdn, donorName = "Fondation & Co", amount = 900.0, date = at(Y, 5, 9),
            paymentMethod = PaymentMethod.TRANSFER, category = DonationCategory.GENERAL, isForeignOrigin = true))
        assertTrue(pdf.generateRessourcesEtrangeres(Y))
        assertTrue("Fondation & Co" in text("ressources-etranger-$Y.pdf"))
        g<AnnexeRepository>().upsertDeclaration(AnnexeDeclaration(Y, activitesExercice = "Cours & prières"))
        g<PartieLieeRepository>().insert(PartieLiee(year = Y, tiers = "SCI <Nord>", nature = "Loyer", montant = 1200.0))
        assertTrue(pdf.generateAnnexe(Y))
        assertTrue(text("annexe-$Y.pdf").let { "Cours & prières" in it && "SCI <Nord>" in it })
    }

    /** Year-end entries, the six statements and the closure; fonds dédiés stop at 31/12 (a later gift is left out). */
    @Test fun annualPackage() = runBlocking {
        // Fonds dédiés add up all project balances at 31/12, so a year before all other data is
        // needed.
        val y = 2001 // before every other test's data: fonds dédiés sum all project balances at 31/12
        val donations = g<DonationRepository>()
        val gift = Donation(isAnonymous = true, amount = 300.0, date = at(y, 6, 1), paymentMethod = PaymentMethod.TRANSFER,
            category = DonationCategory.PROJECT, projectLabel = "Toit $y")
        donations.insert(gift)
        // The project gift in the following year is after 31/12 and must be left out. The 1000
        // general gift is not a project gift, so dedicated funds stay at 300.
        donations.insert(gift.copy(amount = 500.0, date = at(y + 1, 2, 1)))
        donations.insert(gift.copy(amount = 1000.0, category = DonationCategory.GENERAL, projectLabel = null))
        val va = g<VirtualAccountRepository>().getAll().first { it.type == VirtualAccountType.DONATION }
        // The immobilisation must produce the "AMORT:" entry for the year.
        g<ImmobilisationRepository>().insert(Immobilisation(label = "Chaudière", amount = 1000.0, acquisitionDate = at(y, 1, 1), dureeAnnees = 10), listOf(va.id to 1000.0))
        assertTrue(pdf.generateAnnualPackage(y))
        val accounting = g<AccountingRepository>()
        val fd = accounting.getLinesByPieceRef("FONDS_DEDIES:$y").sumOf { it.debit }
        assertEquals(300.0, fd, 0.001)
        assertTrue(accounting.hasEntryWithPieceRef("AMORT:$y"))
        assertTrue(g<FiscalYearRepository>().getClosure(y) != null)
        listOf("compte-de-resultat", "bilan-actif-passif", "methodologie-repartition", "variation-fonds", "crod", "cer")
            .forEach { assertTrue(it, text("$it-$y.pdf").contains("Mosquée A & B")) }
        assertTrue("300,00" in text("variation-fonds-$y.pdf") || "300.00" in text("variation-fonds-$y.pdf"))
    }

    /**
     * Two revenue accounts share one label. The closure must add both: 100 + 50 = 150.
     */
    @Test fun annualResultAddsAccountsThatShareALabel() = runBlocking {
        val y = 1999
        for ((number, amount) in listOf("706100" to 100.0, "706200" to 50.0))
            g<AccountingRepository>().recordEntry("VE", at(y, 3, 1), "VENTE:$number", "Vente", listOf(
                JournalLine(accountNumber = "512000", accountLabel = "Banque", debit = amount, label = "Vente"),
                JournalLine(accountNumber = number, accountLabel = "Prestations de services", credit = amount, label = "Vente")))
        assertTrue(pdf.generateAnnualPackage(y))
        assertEquals(150.0, g<FiscalYearRepository>().getClosure(y)!!.reportANouveau, 0.001)
    }
}
