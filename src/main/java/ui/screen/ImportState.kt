package ui.screen

import model.ImportRow
import model.ImportType
import model.SheetInfo

// ==================== ÉTAT ====================

data class ImportState(
    val step: Int = 1,
    val filePath: String? = null,
    val sheets: List<SheetInfo> = emptyList(),
    val selectedSheet: String? = null,
    val previewRows: List<Map<String, String>> = emptyList(),
    val importType: ImportType? = null,
    val headers: List<String> = emptyList(),
    val mapping: Map<String, String> = emptyMap(),
    val templateName: String = "",
    val saveTemplate: Boolean = false,
    val validatedRows: List<ImportRow> = emptyList(),
    val importedCount: Int = 0,
    val importFailures: List<String> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    // Type personnalisé
    val customLabel: String = "",
    val customCategory: String = "",
    val headerRowIndex: Int = 0,
    val headersLookSuspicious: Boolean = false,
    val defaultBankDeposited: Boolean? = null,
    val defaultBankDepositedCollections: Boolean? = null,
    val defaultBankDepositedCotisations: Boolean? = null,
    val defaultBankDepositedServices: Boolean? = null,
    val defaultLoanDirectionOutgoing: Boolean? = null,
    val defaultAccountAllocations: List<Pair<Int, Double>> = emptyList(),
    val defaultAccountAllocationTexts: List<String> = emptyList(),
)
