/*
 * Marks one donation as deposited and then reloads the donations screen, packaged as a
 * zero-argument callback. invoke launches a coroutine in the given scope. Inside it, markDeposited
 * is called with the donation id and the current time, and then donationsScreenRefresh is called
 * with every repository, the captured year and month, and all the screen's MutableState holders.
 * Both steps run in order within the same coroutine, so the refresh starts only after
 * markDeposited returns.
 */
package ui.screen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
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
 * Implementing Function0<Unit> lets an instance be passed wherever a () -> Unit handler is
 * expected. Every constructor value is a private val captured once, although the contents of the
 * MutableState holders can change.
 */
internal class DepositDonationAction(
    private val scope: CoroutineScope,
    private val donationRepo: DonationRepository,
    private val donation: Donation,
    private val vaRepo: VirtualAccountRepository,
    private val donorRepo: DonorRepository,
    private val recurringRepo: RecurringDonationRepository,
    private val signatureStampRepo: SignatureStampRepository,
    private val settingsRepo: SettingsRepository,
    private val currentYear: Int,
    private val currentMonth: Int,
    private val donations: androidx.compose.runtime.MutableState<List<Donation>>,
    private val accountNames: androidx.compose.runtime.MutableState<Map<Int, String>>,
    private val donors: androidx.compose.runtime.MutableState<List<Donor>>,
    private val existingProjects: androidx.compose.runtime.MutableState<List<String>>,
    private val recurringDonations: androidx.compose.runtime.MutableState<List<RecurringDonation>>,
    private val allSignatureStamps: androidx.compose.runtime.MutableState<List<SignatureStamp>>,
    private val appSettings: androidx.compose.runtime.MutableState<model.AppSettings>,
    private val pendingIds: androidx.compose.runtime.MutableState<Set<Int>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // invoke returns straight away and the work runs in scope, so its lifetime follows that
        // scope.
        scope.launch {
            // The timestamp is read when the coroutine runs, as milliseconds since the Unix epoch.
            donationRepo.markDeposited(
                donation.id,
                Clock.System.now().toEpochMilliseconds()
            )
            // The refresh uses the currentYear and currentMonth captured at construction, not any
            // period selected after this action was built.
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
                donationsState = donations,
                accountNamesState = accountNames,
                donorsState = donors,
                existingProjectsState = existingProjects,
                recurringDonationsState = recurringDonations,
                allSignatureStampsState = allSignatureStamps,
                appSettingsState = appSettings,
                pendingIdsState = pendingIds,
                loadingState = loading
            )
        }
    }
}
