/*
 * Holds the single process-wide user session and answers permission checks against it. Reads and
 * writes go straight through one AtomicReference. compareAndSetSession lets a caller replace the
 * session only if no one has changed it since that caller read it.
 */
package auth

import model.AppCategory
import model.UserSession
import java.util.concurrent.atomic.AtomicReference

/**
 * In-memory singleton session manager.
 *
 * The active session is held in a single [AtomicReference] so updates are
 * atomic and readers always observe a fully-constructed [UserSession].
 */
object SessionManager {
    /**
     * compareAndSet compares by reference identity, so an equal but distinct UserSession passed as
     * expected does not match.
     */
    private val sessionRef = AtomicReference<UserSession?>(null)

    var currentSession: UserSession?
        get() = sessionRef.get()
        set(value) {
            sessionRef.set(value)
        }

    /** No active session: grants everything by default. */
    fun canRead(cat: AppCategory): Boolean = currentSession?.canRead(cat) ?: true
    fun canWrite(cat: AppCategory): Boolean = currentSession?.canWrite(cat) ?: true
    fun isAuthenticated(): Boolean = currentSession != null

    fun clear() {
        sessionRef.set(null)
    }

    /**
     * Atomically replace [expected] with [newValue] iff the current value is
     * still [expected].
     *
     * @return true if the swap was applied.
     */
    fun compareAndSetSession(expected: UserSession?, newValue: UserSession?): Boolean =
        sessionRef.compareAndSet(expected, newValue)
}
