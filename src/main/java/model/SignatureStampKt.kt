@file:JvmName("SignatureStampKt")

package model

/** Identifiant spécial : « aucune signature ». */
const val SIGNATURE_STAMP_NONE_ID: Int = -1
