package service

import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.SignatureStampType
import pdf.buildCollectionSheetHtml
import pdf.buildCorporateFiscalReceiptHtml
import pdf.buildFiscalReceiptHtml
import pdf.PdfGenerator
import repository.BankStatementLineRepository
import repository.CollectionRepository
import repository.DonationRepository
import repository.DonorRepository
import repository.SettingsRepository

class PdfServiceImpl(
    private val donationRepo: DonationRepository,
    private val donorRepo: DonorRepository,
    private val collectionRepo: CollectionRepository,
    private val settingsRepo: SettingsRepository,
    private val bankStatementLineRepo: BankStatementLineRepository
) : PdfService {

    override suspend fun generateFiscalReceipt(
        donationId: Int,
        signatureId: Int?,
        stampId: Int?
    ): Boolean = withContext(Dispatchers.IO) {
        // An unknown donation returns false before any file is written.
        val donation = donationRepo.getById(donationId) ?: return@withContext false
        val donor = donation.donorId?.let { donorRepo.getById(it) }
        val settings = settingsRepo.getSettings()

        val signatureBase64 = resolveSignatureBase64(signatureId, SignatureStampType.SIGNATURE)
        val stampBase64 = resolveSignatureBase64(stampId, SignatureStampType.TAMPON)

        // Détection du type de donateur pour choisir le bon template
        val isCorporate = donor?.isLegalEntity == true

        val html = if (isCorporate) {
            // isCorporate is true only when donor is non-null, so the !! cannot throw here.
            buildCorporateFiscalReceiptHtml(donationId, donation, donor!!, settings, signatureBase64, stampBase64)
        } else {
            buildFiscalReceiptHtml(donationId, donation, donor, settings, signatureBase64, stampBase64)
        }

        val bytes = PdfGenerator.generateToBytes(html)
        val filenamePrefix = if (isCorporate) "recu-mecenat" else "recu-fiscal"

        // Donation 7 from "Ma Ville" gives "recu-fiscal-<year>-007-Ma_Ville.pdf". Every character
        // outside ASCII letters and digits, accents included, becomes "_", and the name is cut to
        // 20 characters.
        PdfGenerator.saveAndOpen(
            bytes,
            "$filenamePrefix-${"%04d".format(Calendar.getInstance().get(Calendar.YEAR))}-${"%03d".format(donationId)}-${donation.donorName.replace(Regex("[^a-zA-Z0-9]"), "_").take(20)}.pdf",
            settings.pdfOutputPath
        )
        // This runs only after the file is saved, so a failed generation leaves the donation
        // unmarked.
        donationRepo.markFiscalReceiptGenerated(donationId)
        true
    }

    override suspend fun generateCollectionSheet(
        collectionId: Int,
        validator1SignatureId: Int?,
        validator2SignatureId: Int?,
        stampId: Int?
    ): Boolean = withContext(Dispatchers.IO) {
        val collection = collectionRepo.getById(collectionId) ?: return@withContext false
        val settings = settingsRepo.getSettings()
        // Montant CB réconcilié (rapproché) pour affichage dans la fiche
        val cbReconciled = if (collection.amountCard > 0.0) {
            bankStatementLineRepo.sumAmountForSource("COLLECTION", collectionId)
        } else 0.0

        val validator1Base64 = resolveSignatureBase64(validator1SignatureId, SignatureStampType.SIGNATURE)
        val validator2Base64 = resolveSignatureBase64(validator2SignatureId, SignatureStampType.SIGNATURE)
        val stampBase64 = resolveSignatureBase64(stampId, SignatureStampType.TAMPON)

        val html = buildCollectionSheetHtml(
            collection, cbReconciled, settings,
            validator1Base64, validator2Base64, stampBase64
        )

        val bytes = PdfGenerator.generateToBytes(html)
        PdfGenerator.saveAndOpen(
            bytes,
            "collecte-${collection.eventName.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(30)}-${dateFile(collection.date)}.pdf",
            settings.pdfOutputPath
        )
        true
    }

}
