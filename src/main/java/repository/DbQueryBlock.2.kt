package repository

import org.jetbrains.exposed.sql.Transaction

/**
 * Runs [block] inside the database transaction and returns its result.
 */
internal inline fun <R> Transaction.runDbQueryBlock(block: () -> R): R = block()
