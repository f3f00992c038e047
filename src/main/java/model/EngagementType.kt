/*
 * The two directions a commitment can take: received or given.
 */
package model

enum class EngagementType { RECU, DONNE }
