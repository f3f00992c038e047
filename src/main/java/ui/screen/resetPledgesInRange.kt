/*
 * Deletes the pledges that deleteByDateRange matches for start and end, turns off the reset dialog
 * flag and reloads the pledge screen state.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.DonationPledge
import model.Donor
import repository.DonationRepository
import repository.DonorRepository
import repository.PledgeRepository
import repository.VirtualAccountRepository

suspend fun resetPledgesInRange(
    repo: PledgeRepository,
    start: Long,
    end: Long,
    showResetDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    donorRepo: DonorRepository,
    donationRepo: DonationRepository,
    pledges: MutableState<List<DonationPledge>>,
    accountNames: MutableState<Map<Int, String>>,
    donors: MutableState<List<Donor>>,
    existingProjects: MutableState<List<String>>,
    loading: MutableState<Boolean>,
) {
    // Both bounds are passed unchanged as Long values, so their units and inclusiveness are
    // whatever deleteByDateRange uses; the refresh runs only after the deletion returns.
    repo.deleteByDateRange(start, end)
    showResetDialog.value = false
    pledgesScreenRefresh(
        scope, repo, vaRepo, donorRepo, donationRepo, pledges, accountNames,
        donors, existingProjects, loading
    )
}
