/*
 * Saves and retrieves one secret string per account name in the operating system's credential
 * store by launching command-line tools as child processes. The public store and read choose a
 * backend from the lowercased os.name property: "mac" is checked first, then "win", and anything
 * else is treated as Linux. Each backend builds a command or PowerShell script keyed by SERVICE
 * and the account, mostly runs it through runProcess, and treats exit code 0 as success.
 * Exceptions are caught by runCatching, so failures reach callers as false or null, and reads also
 * turn a blank secret into null.
 */
package license

import java.util.concurrent.TimeUnit

// Stocke/lit un secret (ex. le token d'activation) dans le coffre-fort natif de l'OS, via des
// appels système vers des outils préinstallés :
//   - macOS   : Keychain (via `security`)
//   - Windows : Credential Manager (via PowerShell + P/Invoke advapi32)
//   - Linux   : Secret Service (via `secret-tool`, libsecret)

object SecureCredentialStore {

    /**
     * Used as the service attribute on macOS and Linux and as the prefix of the Windows target
     * name "AmanahComptaLicense:<account>", so changing it leaves previously stored secrets
     * unreachable.
     */
    private const val SERVICE = "AmanahComptaLicense"
    /**
     * How long a child process may take to exit once its output has been read; when the wait runs
     * out, runProcess kills the process and reports -1.
     */
    private const val TIMEOUT_SECONDS = 5L

    /**
     * Returns true only when the selected tool exits with code 0; an empty or unrecognised os.name
     * falls through to the Linux branch.
     */
    fun store(account: String, value: String): Boolean {
        val os = System.getProperty("os.name", "").lowercase()
        // Best-effort : si l'outil système attendu est absent ou échoue, renvoie false.
        return runCatching {
            when {
                os.contains("mac") -> storeMac(account, value)
                os.contains("win") -> storeWindows(account, value)
                else -> storeLinux(account, value)
            }
        }.getOrDefault(false)
    }

    /**
     * Uses the same dispatch as store, and any exception, such as the tool being absent when the
     * process starts, becomes null, so callers cannot tell a missing tool from a missing entry.
     */
    fun read(account: String): String? {
        val os = System.getProperty("os.name", "").lowercase()
        return runCatching {
            when {
                os.contains("mac") -> readMac(account)
                os.contains("win") -> readWindows(account)
                else -> readLinux(account)
            }
        }.getOrNull()
    }

    // --- macOS Keychain ---

    private fun storeMac(account: String, value: String): Boolean {
        // The secret travels as a command argument here, and -U lets an existing item with the
        // same account and service be updated instead of rejected.
        val (code, _) = runProcess(listOf(
            "security", "add-generic-password",
            "-a", account,
            "-s", SERVICE,
            "-w", value,
            "-U", // met à jour si déjà existant
        ))
        return code == 0
    }

    private fun readMac(account: String): String? {
        val (code, output) = runProcess(listOf(
            "security", "find-generic-password",
            "-a", account,
            "-s", SERVICE,
            "-w", // affiche le mot de passe seul sur stdout
        ))
        // With -w the tool prints only the secret plus a newline, which trim removes; a non-zero
        // exit, such as no matching item, gives null.
        return if (code == 0) output.trim().ifBlank { null } else null
    }

    // --- Linux Secret Service ---

    private fun storeLinux(account: String, value: String): Boolean {
        // This path manages its own process rather than using runProcess, because the secret has
        // to be written to the tool's standard input.
        val process = ProcessBuilder(listOf(
            "secret-tool", "store",
            "--label=Amanah Compta License",
            "service", SERVICE,
            "account", account,
        )).redirectErrorStream(true).start()
        // `secret-tool store` lit la valeur secrète depuis stdin.
        process.outputStream.use { stdin ->
            stdin.write(value.toByteArray(Charsets.UTF_8))
            // Leaving the use block closes stdin, which marks the end of the secret so secret-tool
            // can finish reading and exit.
            stdin.flush()
        }
        // The merged output is never read here, so success depends only on the process exiting
        // within TIMEOUT_SECONDS with code 0.
        val finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        return finished && process.exitValue() == 0
    }

    private fun readLinux(account: String): String? {
        val (code, output) = runProcess(listOf(
            "secret-tool", "lookup",
            "service", SERVICE,
            "account", account,
        ))
        return if (code == 0) output.trim().ifBlank { null } else null
    }

    // --- Windows Credential Manager ---
    // PowerShell + Add-Type pour P/Invoke sur advapi32 (CredWrite/CredRead).

    // Échappe une valeur pour l'insérer dans une chaîne PowerShell entre apostrophes.
    private fun quotePs(text: String): String = text.replace("'", "''")

    private fun storeWindows(account: String, value: String): Boolean {
        val targetName = "$SERVICE:$account"
        // Every interpolated value goes through quotePs because it lands inside a single-quoted
        // PowerShell literal, e.g. l'a becomes 'l''a'; the secret is encoded as UTF-16 bytes,
        // copied into unmanaged memory for CredWrite, and freed before the script exits 1 on
        // failure.
        val script = """
            ${'$'}sig = @'
using System;
using System.Runtime.InteropServices;
public class AmanahCredMan {
    [DllImport("advapi32.dll", CharSet = CharSet.Unicode, SetLastError = true)]
    public static extern bool CredWrite(ref CREDENTIAL credential, uint flags);
    [StructLayout(LayoutKind.Sequential, CharSet = CharSet.Unicode)]
    public struct CREDENTIAL {
        public uint Flags; public uint Type; public string TargetName; public string Comment;
        public long LastWritten; public uint CredentialBlobSize; public IntPtr CredentialBlob;
        public uint Persist; public uint AttributeCount; public IntPtr Attributes;
        public string TargetAlias; public string UserName;
    }
}
'@
            Add-Type -TypeDefinition ${'$'}sig
            ${'$'}bytes = [System.Text.Encoding]::Unicode.GetBytes('${quotePs(value)}')
            ${'$'}blob = [Runtime.InteropServices.Marshal]::AllocHGlobal(${'$'}bytes.Length)
            [Runtime.InteropServices.Marshal]::Copy(${'$'}bytes, 0, ${'$'}blob, ${'$'}bytes.Length)
            ${'$'}cred = New-Object AmanahCredMan+CREDENTIAL
            ${'$'}cred.Type = 1
            ${'$'}cred.TargetName = '${quotePs(targetName)}'
            ${'$'}cred.CredentialBlobSize = ${'$'}bytes.Length
            ${'$'}cred.CredentialBlob = ${'$'}blob
            ${'$'}cred.Persist = 2
            ${'$'}cred.UserName = '${quotePs(account)}'
            ${'$'}ok = [AmanahCredMan]::CredWrite([ref]${'$'}cred, 0)
            [Runtime.InteropServices.Marshal]::FreeHGlobal(${'$'}blob)
            if (-not ${'$'}ok) { exit 1 }
        """.trimIndent()
        return runPowerShell(script) == 0
    }

    /**
     * Looks up the same target name and credential type 1 that storeWindows writes, then decodes
     * the blob as UTF-16 and prints it without a newline.
     */
    private fun readWindows(account: String): String? {
        val targetName = "$SERVICE:$account"
        val script = """
            ${'$'}sig = @'
using System;
using System.Runtime.InteropServices;
public class AmanahCredManRead {
    [DllImport("advapi32.dll", CharSet = CharSet.Unicode, SetLastError = true)]
    public static extern bool CredRead(string target, uint type, uint flags, out IntPtr credentialPtr);
    [DllImport("advapi32.dll", SetLastError = true)]
    public static extern bool CredFree(IntPtr credentialPtr);
    [StructLayout(LayoutKind.Sequential, CharSet = CharSet.Unicode)]
    public struct CREDENTIAL {
        public uint Flags; public uint Type; public string TargetName; public string Comment;
        public long LastWritten; public uint CredentialBlobSize; public IntPtr CredentialBlob;
        public uint Persist; public uint AttributeCount; public IntPtr Attributes;
        public string TargetAlias; public string UserName;
    }
}
'@
            Add-Type -TypeDefinition ${'$'}sig
            ${'$'}ptr = [IntPtr]::Zero
            ${'$'}ok = [AmanahCredManRead]::CredRead('${quotePs(targetName)}', 1, 0, [ref]${'$'}ptr)
            if (-not ${'$'}ok) { exit 1 }
            # Référence au type imbriqué via GetType() plutôt qu'un littéral [Parent+Nested] — évite toute
            # ambiguïté de parsing PowerShell selon la version.
            ${'$'}credType = [AmanahCredManRead].Assembly.GetType("AmanahCredManRead+CREDENTIAL")
            ${'$'}cred = [Runtime.InteropServices.Marshal]::PtrToStructure(${'$'}ptr, ${'$'}credType)
            ${'$'}bytes = New-Object byte[] ${'$'}cred.CredentialBlobSize
            [Runtime.InteropServices.Marshal]::Copy(${'$'}cred.CredentialBlob, ${'$'}bytes, 0, ${'$'}cred.CredentialBlobSize)
            [AmanahCredManRead]::CredFree(${'$'}ptr)
            [Console]::Out.Write([System.Text.Encoding]::Unicode.GetString(${'$'}bytes))
        """.trimIndent()
        // Unlike the other backends the output is not trimmed, since the script writes the exact
        // decoded secret; a failed CredRead makes the script exit 1, which yields null.
        val (code, output) = runPowerShellWithOutput(script)
        return if (code == 0) output.ifBlank { null } else null
    }

    private fun runPowerShell(script: String): Int {
        // Only the exit code matters for writes, so the captured output is discarded.
        val (code, _) = runProcess(listOf("powershell", "-NoProfile", "-NonInteractive", "-Command", script))
        return code
    }

    private fun runPowerShellWithOutput(script: String): Pair<Int, String> =
        runProcess(listOf("powershell", "-NoProfile", "-NonInteractive", "-Command", script))

    /**
     * Standard error is merged into standard output so a single read drains both; readText blocks
     * until the child closes its output, and only afterwards does waitFor apply the timeout to its
     * exit.
     */
    private fun runProcess(command: List<String>): Pair<Int, String> {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        val finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (!finished) {
            process.destroyForcibly()
            // A timeout yields -1 with empty output, which every caller treats as failure because
            // none accepts a code other than 0.
            return -1 to ""
        }
        return process.exitValue() to output
    }
}
