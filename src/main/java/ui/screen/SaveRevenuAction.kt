/*
 * Stores an entry by inserting or updating it, then closes the form, clears the edit target and
 * reloads the list and account names through refresh.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.RevenuDivers
import repository.RevenusDiversRepository
import repository.VirtualAccountRepository

suspend fun saveRevenu(
    r: RevenuDivers,
    repo: RevenusDiversRepository,
    showForm: MutableState<Boolean>,
    editRevenu: MutableState<RevenuDivers?>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    revenus: MutableState<List<RevenuDivers>>,
    accountNames: MutableState<Map<Int, String>>,
    loading: MutableState<Boolean>
) {
    // An id of 0 marks an entry that has not been stored yet
    if (r.id == 0) repo.insert(r) else repo.update(r)
    showForm.value = false
    // Setting this to null leaves no entry selected for editing once the form closes.
    editRevenu.value = null
    // The store call comes first, so the reload can include the saved entry.
    refresh(scope, repo, vaRepo, revenus, accountNames, loading)
}
