/*
 * Deletes one donation and then rebuilds the donations screen state for the month in view.
 * deleteDonation runs three steps in sequence in the caller's coroutine. First it calls the
 * repository delete, then it hands null to setSelectedDonation, and last it calls
 * donationsScreenRefresh. That refresh receives every repository and state holder passed in, with
 * currentYear and currentMonth as its selected period.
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

/**
 * Suspends until all steps finish. If donationRepo.delete throws, nothing after it is reached, so
 * the selection is left as it was and no refresh runs.
 */
internal suspend fun deleteDonation(
    donationRepo: DonationRepository,
    don: Donation,
    selectedDonationState: MutableState<Donation?>,
    scope: CoroutineScope,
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
    donationRepo.delete(don.id)
    // Only the id of don is used above, and null is set here before the refresh starts.
    setSelectedDonation(selectedDonationState, null)
    // Starts only after delete has returned, so the refresh follows the removal. currentYear and
    // currentMonth are passed on as selectedYear and selectedMonth.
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
