/*
 * Turns a request to generate a fiscal receipt for one donation into a zero-argument callback.
 * invoke forwards the captured scope, PDF service, repositories and MutableState holders to
 * donationsScreenRequestGenerateFiscalReceipt. It adds donation.id as pendingDonationId. The
 * handling of the signature onboarding flags, pending ids and loading state happens inside that
 * function. Unlike DepositDonationAction, this class launches no coroutine itself and passes the
 * scope on instead.
 */
package ui.screen

import kotlinx.coroutines.CoroutineScope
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
 * Implementing Function0<Unit> lets an instance serve as a () -> Unit handler. Of donation, only
 * its id is read here.
 */
internal class RequestFiscalReceiptAction(
    private val donation: Donation,
    private val scope: CoroutineScope,
    private val allSignatureStamps: androidx.compose.runtime.MutableState<List<SignatureStamp>>,
    private val pendingFiscalReceiptDonationId: androidx.compose.runtime.MutableState<Int?>,
    private val appSettings: androidx.compose.runtime.MutableState<model.AppSettings>,
    private val pendingOnboardingDonationId: androidx.compose.runtime.MutableState<Int?>,
    private val showSignatureOnboarding: androidx.compose.runtime.MutableState<Boolean>,
    private val pdfService: PdfService,
    private val selectedDonation: androidx.compose.runtime.MutableState<Donation?>,
    private val donationRepo: DonationRepository,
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
    private val pendingIds: androidx.compose.runtime.MutableState<Set<Int>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    // Runs synchronously on the caller's thread; any asynchronous work happens inside the called
    // function, which receives scope.
    override fun invoke() {
        // The arguments map one-to-one onto the constructor fields. The only added value is
        // pendingDonationId, and the year and month are the values fixed when this action was
        // constructed.
        donationsScreenRequestGenerateFiscalReceipt(
            scope = scope,
            allSignatureStamps = allSignatureStamps,
            pendingFiscalReceiptDonationId = pendingFiscalReceiptDonationId,
            appSettings = appSettings,
            pendingOnboardingDonationId = pendingOnboardingDonationId,
            showSignatureOnboarding = showSignatureOnboarding,
            pdfService = pdfService,
            selectedDonation = selectedDonation,
            donationRepo = donationRepo,
            vaRepo = vaRepo,
            donorRepo = donorRepo,
            recurringRepo = recurringRepo,
            signatureStampRepo = signatureStampRepo,
            settingsRepo = settingsRepo,
            currentYear = currentYear,
            currentMonth = currentMonth,
            donations = donations,
            accountNames = accountNames,
            donors = donors,
            existingProjects = existingProjects,
            recurringDonations = recurringDonations,
            pendingIds = pendingIds,
            loading = loading,
            pendingDonationId = donation.id
        )
    }
}
