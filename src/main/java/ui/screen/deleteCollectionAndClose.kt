/*
 * Deletes one collection by its id, closes the form, and refreshes the screen state with the same
 * repositories and state holders the other delete helpers use. Each step waits for the one before
 * it within this suspending call, so refresh starts only after the record's deletion has returned.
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

/** Deletes the collection, closes the form, and refreshes the list. */
internal suspend fun deleteCollectionAndClose(
    repo: CollectionRepository,
    collection: MosqueeCollection,
    showForm: MutableState<Boolean>,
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
    // Only the id of the passed collection is read, so its other fields have no effect on what is
    // deleted.
    repo.delete(collection.id)
    showForm.value = false
    refresh(scope, repo, vaRepo, bankStatementLineRepo, signatureStampRepo, settingsRepo, collections, accountNames, cbReconciled, allSignatureStamps, appSettings, loading)
}
