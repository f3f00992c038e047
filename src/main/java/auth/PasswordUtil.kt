/*
 * Derives password hashes with PBKDF2 and checks candidate passwords against them, and also
 * generates readable random tokens. hash returns the Base64 form of the derived key. Callers must
 * store the salt from generateSalt alongside that hash, because verify re-runs hash with the same
 * salt and compares the two Base64 strings in constant time.
 */
package auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2-HMAC-SHA256 password hashing with 100_000 iterations.
 */
object PasswordUtil {

    private const val ITERATIONS = 100_000
    /**
     * A 256-bit key is 32 bytes, which Base64 encodes to 44 characters.
     */
    private const val KEY_LENGTH = 256  // in bits

    /**
     * Sixteen random bytes, drawn from a new SecureRandom on each call.
     */
    fun generateSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    fun hash(password: String, salt: ByteArray): String {
        val spec: PBEKeySpec = PBEKeySpec(
            password.toCharArray(),
            salt,
            ITERATIONS,
            KEY_LENGTH
        )
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val key = factory.generateSecret(spec)
        return Base64.getEncoder().encodeToString(key.encoded)
    }

    /** Returns true if the candidate password matches the stored hash + salt.
     *  Uses MessageDigest.isEqual to prevent timing-based side-channel attacks. */
    fun verify(password: String, storedHash: String, storedSalt: ByteArray): Boolean {
        // The same salt and iteration count reproduce the stored string only when the password
        // matches.
        val candidateHash = hash(password, storedSalt)
        return MessageDigest.isEqual(
            candidateHash.toByteArray(Charsets.UTF_8),
            storedHash.toByteArray(Charsets.UTF_8)
        )
    }

    // ── Readable token generation ────────────────────────────────────────────

    // Excludes ambiguous chars: 0, O, 1, I, i, l, o
    private const val TOKEN_CHARSET =
        "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"

    /**
     * Generates a short, human-readable alphanumeric token.
     * Charset: A-Z (no O/I), a-z (no i/l/o), 2-9 — avoids visually similar chars.
     */
    fun generateRandomToken(length: Int): String {
        val rng = SecureRandom()
        return buildString(length) {
            // The alphabet has 55 characters (24 upper, 23 lower, 8 digits), so each character
            // adds about 5.8 bits. A length of 0 gives an empty string.
            repeat(length) { append(TOKEN_CHARSET[rng.nextInt(TOKEN_CHARSET.length)]) }
        }
    }
}
