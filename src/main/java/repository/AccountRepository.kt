/*
 * Declares the suspend operations for stored user accounts: lookup by id or username, password
 * hash and salt, role, username, the must-change-credentials flag, deletion and admin counting.
 */
package repository

import model.UserAccount

interface AccountRepository {
    suspend fun getAll(): List<UserAccount>
    suspend fun getById(id: Int): UserAccount?
    suspend fun getByUsername(username: String): UserAccount?
    suspend fun getByUsernameIgnoreCase(username: String): UserAccount?
    suspend fun getPasswordHashAndSalt(username: String): Triple<Int, String, ByteArray>?
    suspend fun insert(account: UserAccount, passwordHash: String, salt: ByteArray): Int
    suspend fun updatePassword(id: Int, passwordHash: String, salt: ByteArray)
    suspend fun updateRole(id: Int, account: UserAccount)
    suspend fun updateUsername(id: Int, newUsername: String)
    suspend fun setMustChangeCredentials(id: Int, value: Boolean)
    suspend fun findAdminMustChangeCredentials(): UserAccount?
    suspend fun delete(id: Int)
    suspend fun countAdmins(): Long
    suspend fun isEmpty(): Boolean
    /**
     * createAccount, changePassword and changeCredentials take a plain password, while insert and
     * updatePassword take an already computed hash string and salt bytes.
     */
    suspend fun createAccount(account: UserAccount, password: String): Int
    suspend fun changePassword(id: Int, password: String)
    suspend fun changeCredentials(id: Int, newUsername: String, newPassword: String)
}
