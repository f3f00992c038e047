/*
 * Pairs a label with debit and credit amounts, visible only within this file.
 */
package service

private data class Agg(val label: String, val debit: Double, val credit: Double)
