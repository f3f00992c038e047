/*
 * Marks one donation as deposited at the current time, then refreshes the donations screen state
 * for the month in view. markDonationDeposited reads the clock and passes the donation's id and
 * that timestamp to the repository. It then hands null to setSelectedDonation. Last, it calls
 * donationsScreenRefresh with all the repositories and state holders it received, plus currentYear
 * and currentMonth.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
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

internal suspend fun markDonationDeposited(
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
    // The deposit time is taken once, just before the write, as milliseconds since the Unix epoch
    // from the kotlinx.datetime system clock. Only don.id is read from the donation.
    val now = Clock.System.now().toEpochMilliseconds()
    donationRepo.markDeposited(don.id, now)
    // Reached only if markDeposited returns normally. If it throws, the selection stays as it was
    // and no refresh happens.
    setSelectedDonation(selectedDonationState, null)
    // Starts after markDeposited has returned. It uses the same period arguments as the delete and
    // receipt flows, so all three refresh the same month.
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
