/*
 * Provides the screens shown before the app can be used: the licence gate and the login for
 * connecting to a server. LicenseScreen reads the licence state from a shared Ref and validates a
 * typed key. On success it replaces the Ref's element with a freshly read state and reports
 * activation through licenseActivated. The gate can switch to ClientLoginScreen, which replaces it
 * entirely until its back action is used. CenteredColumn gives both screens the same centred
 * layout.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import i18n.LocalStrings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.DiscoveredServer
import server.DiscoveryServer

/**
 * The licence gate: the machine id to send for a key, the key entry, the expired state, and the way
 * to a server for a client machine. A key that the licence service accepts re-reads the licence
 * state and opens the gate.
 */
@Composable
internal fun LicenseScreen(licenseState: Ref.ObjectRef<LicenseState>, licenseActivated: MutableState<Boolean>) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var key by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var clientLogin by remember { mutableStateOf(false) }
    // Read on each composition; after a successful activation the Ref holds a new state object,
    // and later recompositions pick it up.
    val state = licenseState.element

    // The early return hides the whole gate while the client login is open. The remember calls
    // above still run, so going back restores the gate with the typed key kept.
    if (clientLogin) {
        ClientLoginScreen(onBack = { clientLogin = false }, onLogin = LoginAndRestart())
        return
    }
    CenteredColumn {
        Text("Amanah Compta", style = MaterialTheme.typography.headlineMedium)
        if (state.expired) Text(strings.licenseExpiredMessage, color = MaterialTheme.colorScheme.error)
        Text(strings.machineIdLabel, style = MaterialTheme.typography.labelLarge)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(state.machineId, modifier = Modifier.testTag("machineId"))
            // The copied note stays visible once set, since nothing on this screen clears it.
            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(state.machineId)); copied = true }) { Text(strings.copyMachineId) }
        }
        if (copied) Text(strings.machineIdCopied, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value = key,
            onValueChange = { key = it; refused = false },
            label = { Text(strings.licenseKeyLabel) },
            placeholder = { Text(strings.licenseKeyPlaceholder) },
            singleLine = true,
            modifier = Modifier.width(420.dp).testTag("licenseKey"),
        )
        if (refused) Text(strings.licenseInvalid, color = MaterialTheme.colorScheme.error)
        Button(
            enabled = key.isNotBlank() && !checking,
            onClick = {
                checking = true
                scope.launch {
                    // ValidateLicenseKey is built with the shared Ref and then invoked with the
                    // key; only a true result re-reads the licence state.
                    val ok = ValidateLicenseKey(licenseState)(key)
                    checking = false
                    if (ok) {
                        licenseState.element = readLicenseState()
                        licenseActivated.value = licenseState.element.activated
                    }
                    // Refusal is judged on the resulting activated flag, not on ok alone. An
                    // accepted key whose re-read state is still not activated is also reported as
                    // invalid.
                    refused = !licenseActivated.value
                }
            },
        ) { Text(strings.activateLicense) }
        Text(strings.requestLicense, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { clientLogin = true }) { Text(strings.useAsNetworkClient) }
    }
}

/**
 * Login to a server from a client machine: its address (typed, or found by the network scan), an
 * account of the server, then [onLogin] (which restarts in CLIENT mode on success, or returns the
 * session when only the session was lost).
 */
@Composable
internal fun ClientLoginScreen(onBack: (() -> Unit)?, onLogin: suspend (String, String, String) -> Any?) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // The address field starts from the second value of the saved database mode.
    var ip by remember { mutableStateOf(readSavedDbMode().second) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf<List<DiscoveredServer>?>(null) }
    CenteredColumn {
        Text(strings.clientConnectionTitle, style = MaterialTheme.typography.headlineSmall)
        Text(strings.wifiWarning, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(ip, { ip = it }, label = { Text(strings.serverIpLabel) }, singleLine = true, modifier = Modifier.width(360.dp))
        OutlinedButton(enabled = !busy, onClick = {
            busy = true
            scope.launch {
                // The scan runs on the IO dispatcher, and a failing scan counts as an empty result
                // that shows the "no servers" message. Clicking a found server copies its ip into
                // the address field.
                found = withContext(Dispatchers.IO) { runCatching { DiscoveryServer.scan() }.getOrDefault(emptyList()) }
                busy = false
            }
        }) { Text(strings.discoverServers) }
        found?.let { servers ->
            if (servers.isEmpty()) Text(strings.noServersFound)
            servers.forEach { s -> Text("${s.ip} — ${s.code}", Modifier.clickable { ip = s.ip }.padding(4.dp)) }
        }
        OutlinedTextField(user, { user = it }, label = { Text(strings.usernameLabel) }, singleLine = true, modifier = Modifier.width(360.dp))
        OutlinedTextField(
            pass, { pass = it }, label = { Text(strings.passwordLabel) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(360.dp),
        )
        if (failed) Text(strings.loginFailed, color = MaterialTheme.colorScheme.error)
        if (busy) Text(strings.connecting)
        // The password may be empty, but the address and user may not. Address and user are
        // trimmed when sent; the password is not.
        Button(enabled = !busy && ip.isNotBlank() && user.isNotBlank(), onClick = {
            busy = true
            scope.launch {
                val result = runCatching { onLogin(ip.trim(), user.trim(), pass) }.getOrNull()
                // Any exception, a null result or false counts as failure; every other returned
                // value, of any type, counts as success.
                failed = result == null || result == false
                busy = false
            }
        }) { Text(strings.connect) }
        // A null onBack hides the back button, leaving login as the only way forward.
        if (onBack != null) TextButton(onClick = onBack) { Text(strings.backButton) }
    }
}

/**
 * Fills the available space with 24 dp padding and centres its children as a column spaced 10 dp
 * apart.
 */
@Composable
internal fun CenteredColumn(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { content() }
    }
}
