package service

/**
 * File choice and parsing are separate calls, and parsing needs only a path.
 */
interface BankStatementImportService {
    suspend fun pickFile(): String?

    /** Parses the bank statement file at [path]. */
    suspend fun parseStatement(path: String): ParsedBankStatement?
}
