/*
 * Declares the storage operations for import templates, read in full or by import type.
 */
package repository

import model.ImportTemplate
import model.ImportType

interface ImportTemplateRepository {
    suspend fun getAll(): List<ImportTemplate>
    suspend fun getByType(type: ImportType): List<ImportTemplate>
    suspend fun insert(template: ImportTemplate): Int
    suspend fun delete(id: Int)
}
