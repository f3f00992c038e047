/*
 * Deletes a donor through the repository, hides the form, then calls refresh with the donors and
 * loading states.
 */
package ui.screen

import model.Donor
import repository.DonorRepository

internal suspend fun deleteDonorAndHideForm(
    repo: DonorRepository,
    donor: Donor,
    showForm: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    donors: androidx.compose.runtime.MutableState<List<Donor>>,
    loading: androidx.compose.runtime.MutableState<Boolean>
) {
    // A throwing delete leaves the form shown and skips refresh.
    repo.delete(donor.id); showForm.value = false; refresh(scope, repo, donors, loading)
}
