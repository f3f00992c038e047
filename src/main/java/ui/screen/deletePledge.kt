/*
 * Removes one pledge from storage, then clears the screen's selection and reloads the pledge
 * screen state through pledgesScreenRefresh, handing it every repository and state holder it
 * receives.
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

suspend fun deletePledge(
    repo: PledgeRepository,
    pledge: DonationPledge,
    selectedPledge: MutableState<DonationPledge?>,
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
    // Deletion finishes before the selection is cleared and the refresh starts, so a reload from
    // the repositories sees the pledge gone.
    repo.delete(pledge.id)
    selectedPledge.value = null
    pledgesScreenRefresh(
        scope, repo, vaRepo, donorRepo, donationRepo, pledges, accountNames,
        donors, existingProjects, loading
    )
}
