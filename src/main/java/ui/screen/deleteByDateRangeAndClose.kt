/*
 * Deletes every collection between start and end through the collection repository, hides the
 * reset dialog, and then passes all repositories and screen state holders to refresh. The steps
 * run in order inside the caller's coroutine, so the dialog closes and refresh starts only after
 * the range deletion has returned.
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

/** Deletes collections in the date range, closes the dialog, and refreshes the screen data. */
internal suspend fun deleteByDateRangeAndClose(
    repo: CollectionRepository,
    start: Long,
    end: Long,
    showResetDialog: MutableState<Boolean>,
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
    // If this call throws, the two steps below are skipped, so the dialog stays open and the shown
    // data is left unchanged.
    repo.deleteByDateRange(start, end)
    showResetDialog.value = false
    refresh(scope, repo, vaRepo, bankStatementLineRepo, signatureStampRepo, settingsRepo, collections, accountNames, cbReconciled, allSignatureStamps, appSettings, loading)
}
