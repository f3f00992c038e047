/*
 * Deletes the collection the user selected, sets the selection state to null, and hands every
 * repository and state holder to refresh. If delete throws, the selection and the lists keep their
 * current values, because the later steps never run.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.AppSettings
import model.MosqueeCollection
import model.SignatureStamp
import repository.BankStatementLineRepository
import repository.CollectionRepository
import repository.SettingsRepository
import repository.SignatureStampRepository
import repository.VirtualAccountRepository

/** Deletes the selected collection, clears the selection, and refreshes the list. */
internal suspend fun deleteSelectedCollection(
    repo: CollectionRepository,
    col: MosqueeCollection,
    selectedCollection: MutableState<MosqueeCollection?>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    bankStatementLineRepo: BankStatementLineRepository,
    signatureStampRepo: SignatureStampRepository,
    settingsRepo: SettingsRepository,
    collections: MutableState<List<MosqueeCollection>>,
    accountNames: MutableState<Map<Int, String>>,
    cbReconciled: MutableState<Map<Int, Double>>,
    allSignatureStamps: MutableState<List<SignatureStamp>>,
    appSettings: MutableState<AppSettings>,
    loading: MutableState<Boolean>
) {
    repo.delete(col.id)
    selectedCollection.value = null
    // The state holders passed here are the same MutableState instances the screen reads, so
    // whatever refresh writes into them is what the screen shows.
    refresh(scope, repo, vaRepo, bankStatementLineRepo, signatureStampRepo, settingsRepo, collections, accountNames, cbReconciled, allSignatureStamps, appSettings, loading)
}
