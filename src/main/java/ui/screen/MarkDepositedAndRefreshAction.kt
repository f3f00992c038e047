/*
 * Handles a click that marks one collection as deposited and then reloads the screen's data. It
 * launches a coroutine in the given scope and calls markDeposited, then refresh, one after the
 * other. refresh receives every repository and every state it repopulates, including the loading
 * flag.
 */
package ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

import model.AppSettings
import model.MosqueeCollection
import model.SignatureStamp

import repository.BankStatementLineRepository
import repository.CollectionRepository
import repository.SettingsRepository
import repository.SignatureStampRepository
import repository.VirtualAccountRepository

internal class MarkDepositedAndRefreshAction(
    private val scope: CoroutineScope,
    private val repo: CollectionRepository,
    private val col: MosqueeCollection,
    private val vaRepo: VirtualAccountRepository,
    private val bankStatementLineRepo: BankStatementLineRepository,
    private val signatureStampRepo: SignatureStampRepository,
    private val settingsRepo: SettingsRepository,
    private val collections: MutableState<List<MosqueeCollection>>,
    private val accountNames: MutableState<Map<Int, String>>,
    private val cbReconciled: MutableState<Map<Int, Double>>,
    private val allSignatureStamps: MutableState<List<SignatureStamp>>,
    private val appSettings: MutableState<AppSettings>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The timestamp is taken from Clock.System.now() when the coroutine runs, not when
            // this action object is built. It is passed as epoch milliseconds.
            repo.markDeposited(col.id, Clock.System.now().toEpochMilliseconds(), null)
            // refresh runs only after markDeposited returns, so the reload reflects the update. If
            // markDeposited throws, refresh is skipped.
            refresh(
                scope, repo, vaRepo, bankStatementLineRepo, signatureStampRepo, settingsRepo,
                collections, accountNames, cbReconciled, allSignatureStamps, appSettings, loading,
            )
        }
    }
}
