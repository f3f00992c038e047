package model

// Mouvement sur compte virtuel.
// sourceType / sourceId : rattachent le mouvement à son opération source.
data class VirtualTransaction(
    val id              : Int           = 0,
    val accountId       : Int,
    val amount          : Double,
    val direction       : TransactionDirection,
    val sourceType      : String,
    val sourceId        : Int,
    val label           : String,
    val date            : Long,
    val createdAt       : Long          = 0L,
    val importBatchId   : Int?          = null,
    val journalEntryId  : Int?          = null
)
