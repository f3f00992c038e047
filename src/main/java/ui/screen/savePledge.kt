/*
 * Writes a pledge from the edit form, as a new row or as an update to an existing one, then closes
 * the form, drops the pledge being edited and reloads the pledge screen state.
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

suspend fun savePledge(
    pledge: DonationPledge,
    repo: PledgeRepository,
    showForm: MutableState<Boolean>,
    editPledge: MutableState<DonationPledge?>,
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
    // An id of 0 marks a pledge that has not been stored yet
    if (pledge.id == 0) repo.insert(pledge) else repo.update(pledge)
    // The form is closed only after the write returns, so if insert or update throws, the form
    // stays open with the pledge still in editPledge.
    showForm.value = false
    editPledge.value = null
    pledgesScreenRefresh(
        scope, repo, vaRepo, donorRepo, donationRepo, pledges, accountNames,
        donors, existingProjects, loading
    )
}
