package util

/** Quote-part répartie automatiquement sur un compte, plafonnée à la capacité
 *  disponible du compte et jamais négative. */
fun cappedAutoFill(remaining: Double, accountCapacity: Double): Double =
    minOf(remaining, accountCapacity).coerceAtLeast(0.0)
