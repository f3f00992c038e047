/*
 * Enumerates nineteen application categories; their declaration order sets each ordinal, so
 * inserting an entry shifts the ordinals that follow.
 */
package model

// ── Enums ─────────────────────────────────────────────────────────────────────

enum class AppCategory {
    DONATIONS, COTISATIONS, LOANS, COLLECTIONS,
    CASH, SERVICES, GOODS, EXPENSES, PLEDGES, REVENUS_DIVERS,
    IMPORT_EXCEL,
    IMMOBILISATIONS, ACCOUNTING,
    BENEVOLAT,
    SUBVENTIONS,
    BANK_ACCOUNTS,
    INVOICES,
    ALERTS,
    LEGS
}
