/*
 * Gives a transaction one of exactly two directions, CREDIT or DEBIT.
 */
package model

enum class TransactionDirection { CREDIT, DEBIT }
