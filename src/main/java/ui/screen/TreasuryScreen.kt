/*
 * Shows virtual accounts with their balances, optionally narrowed by an account id or type held in
 * the caller's MutableState. One account at a time can be expanded into its transaction list.
 * Accounts load once when the screen enters composition; expanding an account fetches its
 * transactions and restarts paging at TRANSACTIONS_PAGE. The "all" chip writes null into the
 * caller's state, so clearing the filter here clears it for the caller as well.
 */
package ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import i18n.LocalStrings
import model.TransactionDirection
import model.VirtualAccount
import model.VirtualAccountType
import model.VirtualTransaction
import org.koin.compose.koinInject
import repository.VirtualAccountRepository
import ui.component.formatAmount
import ui.component.formatDate

/** Transactions shown per account before "more". */
private const val TRANSACTIONS_PAGE = 20

/**
 * Virtual accounts with their balances, narrowed to one account ([accountId]) or one type
 * ([accountType]) when the Dashboard opened the screen on it; "all" clears the filter.
 */
@Composable
fun TreasuryScreen(accountId: MutableState<Int?>, accountType: MutableState<VirtualAccountType?>) {
    val strings = LocalStrings.current
    val vaRepo = koinInject<VirtualAccountRepository>()
    val accounts = remember { mutableStateOf(emptyList<VirtualAccount>()) }
    // Id of the single expanded account, or null. Opening another card closes the previous one
    // because only one id is held.
    val expanded = remember { mutableStateOf<Int?>(null) }
    val transactions = remember { mutableStateOf(emptyList<VirtualTransaction>()) }
    val shown = remember { mutableStateOf(TRANSACTIONS_PAGE) }

    LaunchedEffect(Unit) { accounts.value = vaRepo.getAll() }
    // Runs whenever the expanded id changes: collapsing clears the list, and each newly opened
    // account starts again at one page.
    LaunchedEffect(expanded.value) {
        transactions.value = expanded.value?.let { vaRepo.getTransactions(it) } ?: emptyList()
        shown.value = TRANSACTIONS_PAGE
    }

    // Both filters apply together: with an id and a type both set, an account must match both, so
    // a mismatched pair shows no accounts.
    val filtered = accounts.value.filter {
        (accountId.value == null || it.id == accountId.value) && (accountType.value == null || it.type == accountType.value)
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(strings.treasuryTitle, style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FilterChip(
                selected = accountId.value == null && accountType.value == null,
                onClick = { accountId.value = null; accountType.value = null },
                label = { Text(strings.all) },
            )
            // These chips are drawn selected and do nothing on click; only the "all" chip changes
            // the filter. The account chip appears only once the loaded list contains that id.
            accountType.value?.let { FilterChip(selected = true, onClick = {}, label = { Text(it.label) }) }
            accountId.value?.let { id ->
                accounts.value.find { it.id == id }?.let { FilterChip(selected = true, onClick = {}, label = { Text(it.name) }) }
            }
        }
        // The total covers only the filtered accounts, and the negative-balance warning checks the
        // same set.
        Text("${strings.virtualAccounts} — ${strings.totalBalance} : ${formatAmount(filtered.sumOf { it.balance })}", style = MaterialTheme.typography.titleMedium)
        if (filtered.any { it.balance < 0 }) Text(strings.negativeAccountsWarning, color = MaterialTheme.colorScheme.error)
        // An empty account list and a filter that matches nothing get different messages.
        if (accounts.value.isEmpty()) Text(strings.noAccounts) else if (filtered.isEmpty()) Text(strings.noAccountFilter)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(filtered, key = { it.id }) { account ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(account.name, style = MaterialTheme.typography.titleSmall)
                                Text(account.type.label, style = MaterialTheme.typography.bodySmall)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(formatAmount(account.balance), color = amountColor(account.balance))
                                if (account.balance < 0) Text(strings.negativeBalance, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            }
                            val open = expanded.value == account.id
                            TextButton(onClick = { expanded.value = if (open) null else account.id }) {
                                Text(if (open) strings.collapse else strings.detail)
                            }
                        }
                        if (expanded.value == account.id) {
                            Text(strings.transactions, style = MaterialTheme.typography.labelLarge)
                            if (transactions.value.isEmpty()) Text(strings.noTransaction)
                            transactions.value.take(shown.value).forEach { tx ->
                                Row(Modifier.fillMaxWidth()) {
                                    Text(formatDate(tx.date), Modifier.padding(end = 12.dp))
                                    Text(tx.label, Modifier.weight(1f))
                                    // Credits show as positive and any other direction as the
                                    // negated amount, so a debit of 50 reads -50 and gets its
                                    // colour from amountColor.
                                    val signed = if (tx.direction == TransactionDirection.CREDIT) tx.amount else -tx.amount
                                    Text(formatAmount(signed), color = amountColor(signed))
                                }
                            }
                            // Example with 45 transactions: 20 are shown with "25 more". One click
                            // shows 40 with "5 more". The next click makes shown 60, more becomes
                            // -15 and the button disappears; take copes with shown exceeding the
                            // list size.
                            val more = transactions.value.size - shown.value
                            if (more > 0) TextButton(onClick = { shown.value += TRANSACTIONS_PAGE }) {
                                Text("$more ${strings.moreTransactions}")
                            }
                        }
                    }
                }
            }
        }
    }
}
