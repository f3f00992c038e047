/*
 * Lists, as a sealed set of singleton objects, each screen the program can show. Because the class
 * is sealed, a when expression over Screen must name every object or add an else branch, so adding
 * a screen makes each such when fail to compile until it handles the new case.
 */
package unnamed

// ── Screen ────────────────────────────────────────────────────────────────────

sealed class Screen {
    /**
     * As data objects, each has a toString equal to its own name and equals only itself.
     */
    data object Dashboard        : Screen()
    data object Donors           : Screen()
    data object Donations        : Screen()
    data object Collections      : Screen()
    data object CashRegisters    : Screen()
    data object Pledges          : Screen()
    data object Treasury         : Screen()
    data object Expenses         : Screen()
    data object Invoices         : Screen()
    data object Loans            : Screen()
    data object Cotisations      : Screen()
    data object Services         : Screen()
    data object Goods            : Screen()
    data object RevenusDivers    : Screen()
    data object Immobilisations  : Screen()
    data object Journal          : Screen()
    data object Benevolat        : Screen()
    data object Subventions      : Screen()
    data object Legs             : Screen()
    data object Annexe           : Screen()
    data object BankAccounts     : Screen()
    data object BankReconciliation : Screen()
    data object Settings         : Screen()
    data object Import           : Screen()
    data object Accounts         : Screen()
    data object SignatureStamps  : Screen()
}
