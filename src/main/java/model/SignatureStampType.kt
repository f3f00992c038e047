/*
 * Lists the two kinds a SignatureStamp's type field can hold.
 */
package model

enum class SignatureStampType { SIGNATURE, TAMPON }
