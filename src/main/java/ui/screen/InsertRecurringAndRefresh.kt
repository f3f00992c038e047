/*
 * Stores a new recurring donation through its repository and then calls the donations screen
 * refresh with the same repositories, year, month and state holders. The insert is awaited first,
 * so the refresh starts only after the repository call has returned. If the insert throws, the
 * exception leaves the function and no refresh happens.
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
 * Must be called from a coroutine because it suspends; the scope parameter is not used here and is
 * only forwarded to the refresh call.
 */
suspend fun insertRecurringAndRefresh(
    recurringRepo : RecurringDonationRepository,
    rd: RecurringDonation,
    scope: CoroutineScope,
    donationRepo: DonationRepository,
    vaRepo: VirtualAccountRepository,
    donorRepo: DonorRepository,
    signatureStampRepo: SignatureStampRepository,
    settingsRepo: SettingsRepository,
    currentYear: Int,
    currentMonth: Int,
    donationsDelegate: MutableState<List<Donation>>,
    accountNamesDelegate: MutableState<Map<Int, String>>,
    donorsDelegate: MutableState<List<Donor>>,
    existingProjectsDelegate: MutableState<List<String>>,
    recurringDonationsDelegate: MutableState<List<RecurringDonation>>,
    allSignatureStampsDelegate: MutableState<List<SignatureStamp>>,
    appSettingsDelegate: MutableState<AppSettings>,
    pendingIdsDelegate: MutableState<Set<Int>>,
    loadingDelegate: MutableState<Boolean>
) {
    // The whole rd object goes to the repository as it is passed in.
    recurringRepo.insert(rd)
    // Arguments are positional, so their order must match the refresh function's parameter list;
    // recurringRepo moves from first place here to fifth place there.
    donationsScreenRefresh(
        scope, donationRepo, vaRepo, donorRepo, recurringRepo,
        signatureStampRepo, settingsRepo, currentYear, currentMonth, donationsDelegate,
        accountNamesDelegate, donorsDelegate, existingProjectsDelegate, recurringDonationsDelegate,
        allSignatureStampsDelegate, appSettingsDelegate, pendingIdsDelegate, loadingDelegate
    )
}
