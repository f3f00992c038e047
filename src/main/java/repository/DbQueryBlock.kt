package repository

import org.jetbrains.exposed.sql.Transaction

/**
 * Runs the block inline in this transaction; opens no new one.
 */
internal suspend fun <T> Transaction.dbQueryBlock(block: () -> T): T = block()

/**
 * Runs [block] inside the database transaction and returns its result.
 */
internal inline fun <R> Transaction.runDbQueryBlock(block: () -> R): R = block()
