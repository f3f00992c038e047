package repository

import org.jetbrains.exposed.sql.Transaction

// ─── Utility ──────────────────────────────────────────────────────────────────

// Bloc suspendu exécuté dans une transaction Exposed,
// avec un receiver `this: Transaction`.
internal typealias DbQueryTransactionBlock = suspend Transaction.() -> Any
