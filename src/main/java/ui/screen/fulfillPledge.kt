/*
 * Records a new donation and marks a pledge as honoured by it, then clears honoringPledge and
 * reloads the pledge screen state through pledgesScreenRefresh.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.Donation
import model.DonationPledge
import model.Donor
import repository.DonationRepository
import repository.DonorRepository
import repository.PledgeRepository
import repository.VirtualAccountRepository

suspend fun fulfillPledge(
    donationRepo: DonationRepository,
    donation: Donation,
    repo: PledgeRepository,
    pledge: DonationPledge,
    honoringPledge: MutableState<DonationPledge?>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    donorRepo: DonorRepository,
    pledges: MutableState<List<DonationPledge>>,
    accountNames: MutableState<Map<Int, String>>,
    donors: MutableState<List<Donor>>,
    existingProjects: MutableState<List<String>>,
    loading: MutableState<Boolean>,
) {
    // The donation is inserted first because the id it returns is what links the pledge to it; an
    // insert returning 42 leads to fulfill(pledge.id, 42) after narrowing to Int.
    val donationId = donationRepo.insert(donation)
    repo.fulfill(pledge.id, donationId.toInt())
    honoringPledge.value = null
    pledgesScreenRefresh(
        scope, repo, vaRepo, donorRepo, donationRepo, pledges, accountNames,
        donors, existingProjects, loading
    )
}
