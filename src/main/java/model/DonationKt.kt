/*
 * Publishes the cash and check payment-method list to Java callers as class DonationKt.
 */
@file:JvmName("DonationKt")

package model

val DEPOSIT_TRACKED_METHODS = listOf(PaymentMethod.CASH, PaymentMethod.CHECK)
