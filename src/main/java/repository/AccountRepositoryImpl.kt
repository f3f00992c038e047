/*
 * Stores user accounts and their per-category permissions in two tables through Exposed. Each
 * database method runs its body in its own suspended transaction on the IO dispatcher via dbQuery.
 * Reads fetch an account row, then load that account's permission rows into a map keyed by
 * category. Password methods make a fresh salt and hash before storing both. changeCredentials
 * chains three such calls, so it spans three transactions rather than one.
 */
package repository

import auth.PasswordUtil
import db.table.AccountPermissionsTable
import db.table.AccountsTable
import kotlinx.coroutines.Dispatchers
import model.AccountRole
import model.AppCategory
import model.CategoryPermission
import model.UserAccount
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class AccountRepositoryImpl : AccountRepository {

    /**
     * The private helpers use the ambient transaction, so they must only be called from inside a
     * dbQuery block.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getAll(): List<UserAccount> = dbQuery {
        AccountsTable.selectAll().map { row ->
            val id = row[AccountsTable.id]
            // Permissions are loaded with a separate query per account row, so N accounts cost N+1
            // queries.
            row.toUserAccount(id, loadPermissions(id))
        }
    }

    override suspend fun getById(id: Int): UserAccount? = dbQuery {
        // singleOrNull gives null both when no row matches and when more than one does.
        AccountsTable.selectAll()
            .where { AccountsTable.id eq id }
            .singleOrNull()?.let { row ->
                row.toUserAccount(id, loadPermissions(id))
            }
    }

    override suspend fun getByUsername(username: String): UserAccount? = dbQuery {
        AccountsTable.selectAll()
            .where { AccountsTable.username eq username }
            .singleOrNull()?.let { row ->
                val id = row[AccountsTable.id]
                row.toUserAccount(id, loadPermissions(id))
            }
    }

    override suspend fun getByUsernameIgnoreCase(username: String): UserAccount? = dbQuery {
        // Compare on lowercased values in SQL
        val wanted = username.trim().lowercase()
        // Both sides are lowercased, so " ADMIN " matches a stored "Admin". firstOrNull is used
        // because "Admin" and "admin" could both match, and then only the first row returned is
        // used.
        AccountsTable.selectAll()
            .where { AccountsTable.username.lowerCase() eq wanted }
            .firstOrNull()
            ?.let { row ->
                val id = row[AccountsTable.id]
                row.toUserAccount(id, loadPermissions(id))
            }
    }

    /**
     * Matching here is case-sensitive and exact, unlike getByUsernameIgnoreCase. The Triple holds
     * id, hash and salt, in that order.
     */
    override suspend fun getPasswordHashAndSalt(username: String): Triple<Int, String, ByteArray>? = dbQuery {
        AccountsTable.selectAll()
            .where { AccountsTable.username eq username }
            .singleOrNull()?.let { row ->
                Triple(
                    row[AccountsTable.id],
                    row[AccountsTable.passwordHash],
                    row[AccountsTable.passwordSalt]
                )
            }
    }

    override suspend fun insert(account: UserAccount, passwordHash: String, salt: ByteArray): Int = dbQuery {
        // The generated id from the insert keys the permission rows, and both inserts share one
        // transaction, so a failure rolls back both.
        val id = AccountsTable.insert {
            it[AccountsTable.username] = account.username
            it[AccountsTable.passwordHash] = passwordHash
            it[AccountsTable.passwordSalt] = salt
            it[AccountsTable.role] = account.role.name
            it[AccountsTable.mustChangeCredentials] = account.mustChangeCredentials
        }[AccountsTable.id]
        savePermissions(id, account.permissions)
        id
    }

    override suspend fun updatePassword(id: Int, passwordHash: String, salt: ByteArray) = dbQuery {
        // The row is locked until the transaction ends, so another locking reader waits while the
        // update below runs. The selected row itself is discarded.
        AccountsTable.selectAll()
            .where { AccountsTable.id eq id }
            .forUpdate()
            .singleOrNull()
        AccountsTable.update({ AccountsTable.id eq id }) {
            it[AccountsTable.passwordHash] = passwordHash
            it[AccountsTable.passwordSalt] = salt
        }
        Unit
    }

    override suspend fun updateRole(id: Int, account: UserAccount) = dbQuery {
        AccountsTable.selectAll()
            .where { AccountsTable.id eq id }
            .forUpdate()
            .singleOrNull()
        AccountsTable.update({ AccountsTable.id eq id }) {
            it[AccountsTable.role] = account.role.name
        }
        // Permissions are replaced wholesale, so a category missing from the new map loses its
        // row.
        AccountPermissionsTable.deleteWhere { AccountPermissionsTable.accountId eq id }
        savePermissions(id, account.permissions)
        Unit
    }

    override suspend fun updateUsername(id: Int, newUsername: String) = dbQuery {
        AccountsTable.update({ AccountsTable.id eq id }) {
            it[AccountsTable.username] = newUsername
        }
        Unit
    }

    override suspend fun setMustChangeCredentials(id: Int, value: Boolean) = dbQuery {
        AccountsTable.update({ AccountsTable.id eq id }) {
            it[AccountsTable.mustChangeCredentials] = value
        }
        Unit
    }

    override suspend fun findAdminMustChangeCredentials(): UserAccount? = dbQuery {
        // The role is matched as the literal string "ADMIN", the form written by role.name.
        // singleOrNull returns null if zero or several admins are flagged.
        AccountsTable.selectAll()
            .where { (AccountsTable.role eq "ADMIN") and (AccountsTable.mustChangeCredentials eq true) }
            .singleOrNull()?.let { row ->
                val id = row[AccountsTable.id]
                row.toUserAccount(id, loadPermissions(id))
            }
    }

    override suspend fun delete(id: Int) = dbQuery {
        // Permission rows go first, so no permission row is left pointing at a deleted account id.
        AccountPermissionsTable.deleteWhere { AccountPermissionsTable.accountId eq id }
        AccountsTable.deleteWhere { AccountsTable.id eq id }
        Unit
    }

    override suspend fun countAdmins(): Long = dbQuery {
        AccountsTable.selectAll()
            .where { AccountsTable.role eq "ADMIN" }
            .count()
    }

    override suspend fun isEmpty(): Boolean = dbQuery {
        // Counts every account row, so one account of any role makes this false.
        AccountsTable.selectAll().count() == 0L
    }

    override suspend fun createAccount(account: UserAccount, password: String): Int {
        // A new salt per account means equal passwords produce different stored hashes.
        val salt = PasswordUtil.generateSalt()
        val hash = PasswordUtil.hash(password, salt)
        return insert(account, hash, salt)
    }

    override suspend fun changePassword(id: Int, password: String) {
        // The salt is regenerated rather than reused, so changing to the same password still
        // changes the stored hash.
        val salt = PasswordUtil.generateSalt()
        val hash = PasswordUtil.hash(password, salt)
        updatePassword(id, hash, salt)
    }

    override suspend fun changeCredentials(id: Int, newUsername: String, newPassword: String) {
        // Each call commits separately. If changePassword throws, the username is already changed
        // and the must-change flag stays set.
        updateUsername(id, newUsername)
        changePassword(id, newPassword)
        setMustChangeCredentials(id, false)
    }

    // ── Private helpers ──────────────────────────────────

    private fun loadPermissions(accountId: Int): Map<AppCategory, CategoryPermission> =
        AccountPermissionsTable.selectAll()
            .where { AccountPermissionsTable.accountId eq accountId }
            .associate { row ->
                AppCategory.valueOf(row[AccountPermissionsTable.category]) to
                    CategoryPermission(row[AccountPermissionsTable.canRead], row[AccountPermissionsTable.canWrite])
            }

    /**
     * Adds one row per map entry and deletes nothing first. An empty map adds no rows.
     */
    private fun savePermissions(accountId: Int, permissions: Map<AppCategory, CategoryPermission>) {
        permissions.forEach { (cat, perm) ->
            AccountPermissionsTable.insert {
                it[AccountPermissionsTable.accountId] = accountId
                it[AccountPermissionsTable.category] = cat.name
                it[AccountPermissionsTable.canRead] = perm.canRead
                it[AccountPermissionsTable.canWrite] = perm.canWrite
            }
        }
    }

    /**
     * AccountRole.valueOf throws IllegalArgumentException when the stored role string matches no
     * enum constant, and AppCategory.valueOf in loadPermissions behaves the same way.
     */
    private fun ResultRow.toUserAccount(
        id: Int,
        perms: Map<AppCategory, CategoryPermission>
    ) = UserAccount(
        id = id,
        username = this[AccountsTable.username],
        role = AccountRole.valueOf(this[AccountsTable.role]),
        permissions = perms,
        mustChangeCredentials = this[AccountsTable.mustChangeCredentials]
    )
}
