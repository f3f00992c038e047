/*
 * Deletes a donor through the repository, clears the selected donor, then calls refresh with the
 * donors and loading states.
 */
package ui.screen

import model.Donor
import repository.DonorRepository

internal suspend fun deleteDonorAndClearSelection(
    repo: DonorRepository,
    donor: Donor,
    selectedDonor: androidx.compose.runtime.MutableState<Donor?>,
    scope: kotlinx.coroutines.CoroutineScope,
    donors: androidx.compose.runtime.MutableState<List<Donor>>,
    loading: androidx.compose.runtime.MutableState<Boolean>
) {
    // If delete throws, the selection stays set and refresh is skipped.
    repo.delete(donor.id); selectedDonor.value = null; refresh(scope, repo, donors, loading)
}
