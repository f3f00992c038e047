/*
 * Maps the current screen to its composable and hands each screen the shared state holders it
 * needs. The caller owns the holders and passes them as MutableState rather than values, so a
 * screen can read a prefill id written by search and write to it to clear it. A holder can be
 * shared: the same expensePrefillId reaches both Expenses and Invoices.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import model.VirtualAccountType
import ui.screen.*

/**
 * The body of the main layout: the composable of the current [screen]. The prefill ids are those
 * that the search sets before it navigates (see navigateToSearchResult); a screen that finds its id
 * set selects that item, then clears it. The Dashboard opens the Treasury through [treasuryAccountId]
 * and [treasuryAccountType].
 */
@Composable
internal fun ScreenContent(
    screen: Screen,
    onNavigate: (Screen) -> Unit,
    onSettingsChanged: () -> Unit,
    alertsRefreshKey: MutableState<Int>,
    treasuryAccountId: MutableState<Int?>,
    treasuryAccountType: MutableState<VirtualAccountType?>,
    donationSearchPrefillId: MutableState<Int?>,
    collectionSearchPrefillId: MutableState<Int?>,
    cotisationSearchPrefillId: MutableState<Int?>,
    serviceSearchPrefillId: MutableState<Int?>,
    goodsSearchPrefillId: MutableState<Int?>,
    revenuDiversSearchPrefillId: MutableState<Int?>,
    pledgeSearchPrefillId: MutableState<Int?>,
    donorSearchPrefillId: MutableState<Int?>,
    expensePrefillId: MutableState<Int?>,
    immobilisationSearchPrefillId: MutableState<Int?>,
    benevolatSearchPrefillId: MutableState<Int?>,
    subventionSearchPrefillId: MutableState<Int?>,
    bankAccountSearchPrefillId: MutableState<Int?>,
    invoiceSearchPrefillId: MutableState<Int?>,
    loanSearchPrefillId: MutableState<Int?>,
    journalSearchPrefillId: MutableState<Int?>,
    cashSearchPrefillRegisterId: MutableState<Int?>,
    cashSearchPrefillMovementId: MutableState<Int?>,
) {
    when (screen) {
        // Both ids are written before onNavigate, so the Treasury composition that follows already
        // sees the chosen account and type.
        Screen.Dashboard -> DashboardScreen { id, type -> treasuryAccountId.value = id; treasuryAccountType.value = type; onNavigate(Screen.Treasury) }

        // Treasury receives the two holders themselves, the same ones the Dashboard callback
        // writes.
        Screen.Treasury -> TreasuryScreen(treasuryAccountId, treasuryAccountType)

        Screen.Donors -> DonorsScreen(donorSearchPrefillId)

        // Donations also receives onNavigate, so it can switch the current screen itself.
        Screen.Donations -> DonationsScreen(donationSearchPrefillId, onNavigate)

        Screen.Pledges -> PledgesScreen(pledgeSearchPrefillId)

        Screen.Collections -> ui.screen.CollectionsScreen(collectionSearchPrefillId)

        // The cash screen takes two holders: the register to open and, when set, a movement within
        // it.
        Screen.CashRegisters -> ui.screen.CashRegistersScreen(cashSearchPrefillRegisterId, cashSearchPrefillMovementId)

        Screen.Expenses -> ui.screen.ExpensesScreen(expensePrefillId)

        // Invoices shares expensePrefillId with the Expenses screen and receives onNavigate as
        // well.
        Screen.Invoices -> ui.screen.InvoicesScreen(invoiceSearchPrefillId, expensePrefillId, onNavigate)

        Screen.Loans -> ui.screen.LoansScreen(loanSearchPrefillId)

        Screen.Cotisations -> ui.screen.CotisationsScreen(cotisationSearchPrefillId)

        Screen.Services -> ui.screen.ServicesScreen(serviceSearchPrefillId)

        Screen.Goods -> ui.screen.GoodsScreen(goodsSearchPrefillId)

        Screen.RevenusDivers -> ui.screen.RevenusDiversScreen(revenuDiversSearchPrefillId)

        Screen.Immobilisations -> ui.screen.ImmobilisationsScreen(immobilisationSearchPrefillId)

        // Legs, Annexe and BankReconciliation take no prefill holder, and navigateToSearchResult
        // has no branch for them, so opening them from search only changes the screen.
        Screen.Legs -> ui.screen.LegsScreen()

        Screen.Benevolat -> ui.screen.BenevolatScreen(benevolatSearchPrefillId)

        Screen.Subventions -> ui.screen.SubventionsScreen(subventionSearchPrefillId)

        Screen.Journal -> ui.screen.JournalScreen(journalSearchPrefillId)

        Screen.Annexe -> ui.screen.AnnexeScreen()

        Screen.BankAccounts -> ui.screen.BankAccountsScreen(bankAccountSearchPrefillId)

        Screen.BankReconciliation -> ui.screen.BankReconciliationScreen()

        // Settings receives the alerts refresh counter holder and the onSettingsChanged callback.
        Screen.Settings -> SettingsScreen(onSettingsChanged, alertsRefreshKey)

        Screen.Import -> ImportScreen()

        // No admin check happens here; only the rail filter in isNavItemVisible keeps Accounts
        // from non-admins.
        Screen.Accounts -> AccountsScreen()

        Screen.SignatureStamps -> SignatureStampsScreen()
    }
}
