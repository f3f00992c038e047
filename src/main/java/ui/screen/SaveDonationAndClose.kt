/*
 * Saves a donation from the form, closes the form and then calls the donations screen refresh. The
 * steps run in order inside one suspending call. The insert or update is awaited first. Then the
 * show-form flag is set to false and the edited donation is cleared. Only then is the refresh
 * handed every repository, the year and month, and all state holders. If the save throws, the form
 * stays open and no refresh happens.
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
 * The id of d alone decides between insert and update, and the donation object is passed to the
 * repository as received.
 */
suspend fun saveDonationAndClose(
    d: Donation,
    donationRepo: DonationRepository,
    showFormDelegate: MutableState<Boolean>,
    editDonationDelegate: MutableState<Donation?>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    donorRepo: DonorRepository,
    recurringRepo: RecurringDonationRepository,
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
    // An id of 0 marks a donation that has not been stored yet
    if (d.id == 0) donationRepo.insert(d) else donationRepo.update(d)
    // The form is closed and its edit target cleared before the refresh is called, so this dialog
    // state is already reset whatever the refresh then does.
    donationsScreenSetShowForm(showFormDelegate, false)
    donationsScreenSetEditDonation(editDonationDelegate, null)
    // Same argument order as in the recurring helpers, with recurringRepo in fifth place, matching
    // the refresh function's positional parameters.
    donationsScreenRefresh(
        scope, donationRepo, vaRepo, donorRepo, recurringRepo,
        signatureStampRepo, settingsRepo, currentYear, currentMonth, donationsDelegate,
        accountNamesDelegate, donorsDelegate, existingProjectsDelegate, recurringDonationsDelegate,
        allSignatureStampsDelegate, appSettingsDelegate, pendingIdsDelegate, loadingDelegate
    )
}
