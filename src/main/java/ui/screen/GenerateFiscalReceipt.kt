/*
 * Produces a fiscal receipt for one donation through PdfService, then resets the related screen
 * state and refreshes the donations view for the current month. generateFiscalReceipt calls the
 * service first. Next it passes null to the pending-receipt-id setter and to the selected-donation
 * setter. Finally it calls donationsScreenRefresh with every repository and state holder it was
 * given. Each step waits for the one before, since the function is suspend and makes its calls in
 * sequence.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.AppSettings
import model.Donation
import model.Donor
import model.RecurringDonation
import model.SignatureStamp
import repository.DonationRepository
import repository.DonorRepository
import repository.RecurringDonationRepository
import repository.SettingsRepository
import repository.SignatureStampRepository
import repository.VirtualAccountRepository
import service.PdfService

/**
 * signatureId and stampId are nullable and are forwarded as they are, so a null for either reaches
 * PdfService unchanged.
 */
internal suspend fun generateFiscalReceipt(
    pdfService: PdfService,
    donationId: Int,
    signatureId: Int?,
    stampId: Int?,
    pendingFiscalReceiptDonationIdState: MutableState<Int?>,
    selectedDonationState: MutableState<Donation?>,
    scope: CoroutineScope,
    donationRepo: DonationRepository,
    vaRepo: VirtualAccountRepository,
    donorRepo: DonorRepository,
    recurringRepo: RecurringDonationRepository,
    signatureStampRepo: SignatureStampRepository,
    settingsRepo: SettingsRepository,
    currentYear: Int,
    currentMonth: Int,
    donationsState: MutableState<List<Donation>>,
    accountNamesState: MutableState<Map<Int, String>>,
    donorsState: MutableState<List<Donor>>,
    existingProjectsState: MutableState<List<String>>,
    recurringDonationsState: MutableState<List<RecurringDonation>>,
    allSignatureStampsState: MutableState<List<SignatureStamp>>,
    appSettingsState: MutableState<AppSettings>,
    pendingIdsState: MutableState<Set<Int>>,
    loadingState: MutableState<Boolean>
) {
    pdfService.generateFiscalReceipt(donationId, signatureId, stampId)
    // Runs only once generateFiscalReceipt has returned. If that call throws, the pending id and
    // the selection are left untouched and the refresh is skipped.
    setPendingFiscalReceiptDonationId(pendingFiscalReceiptDonationIdState, null)
    setSelectedDonation(selectedDonationState, null)
    // currentYear and currentMonth become selectedYear and selectedMonth, so the refresh targets
    // the same period the caller is showing.
    donationsScreenRefresh(
        scope = scope,
        donationRepo = donationRepo,
        vaRepo = vaRepo,
        donorRepo = donorRepo,
        recurringRepo = recurringRepo,
        signatureStampRepo = signatureStampRepo,
        settingsRepo = settingsRepo,
        selectedYear = currentYear,
        selectedMonth = currentMonth,
        donationsState = donationsState,
        accountNamesState = accountNamesState,
        donorsState = donorsState,
        existingProjectsState = existingProjectsState,
        recurringDonationsState = recurringDonationsState,
        allSignatureStampsState = allSignatureStampsState,
        appSettingsState = appSettingsState,
        pendingIdsState = pendingIdsState,
        loadingState = loadingState
    )
}
