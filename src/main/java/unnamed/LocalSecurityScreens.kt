package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import auth.LocalAccounts
import auth.LocalAuthManager
import auth.SessionManager
import i18n.LocalStrings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.UserAccount
import repository.AccountRepository

/**
 * First set-up of the local protection (also after a reset code, or when the database lost its
 * accounts): reuse the admin accounts that exist, create an admin account, or skip. Each way ends
 * with [onDone].
 */
@Composable
internal fun LocalSecuritySetupScreen(accountRepo: AccountRepository, sessionVersion: MutableState<Int>, onDone: () -> Unit) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    var reusable by remember { mutableStateOf(false) }
    var createNew by remember { mutableStateOf(false) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmSkip by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { reusable = HasReusableAccounts(accountRepo)() }

    CenteredColumn {
        if (reusable && !createNew) {
            Text(strings.localSecurityReuseTitle, style = MaterialTheme.typography.headlineSmall)
            Text(strings.localSecurityReuseMessage, modifier = Modifier.width(520.dp))
            Button(onClick = { scope.launch { if (reenableLocalAuth(ReEnableAccounts(accountRepo), sessionVersion)) onDone() } }) {
                Text(strings.localSecurityReuseExisting)
            }
            OutlinedButton(onClick = { createNew = true }) { Text(strings.localSecurityReuseCreateNew) }
            return@CenteredColumn
        }
        Text(strings.localAuthSetupTitle, style = MaterialTheme.typography.headlineSmall)
        Text(strings.localAuthSetupDescription, modifier = Modifier.width(520.dp))
        OutlinedTextField(user, { user = it }, label = { Text(strings.localAuthUsernameField) }, singleLine = true, modifier = Modifier.width(360.dp).testTag("setupUser"))
        PasswordField(pass, { pass = it }, strings.localAuthPasswordField, "setupPass")
        PasswordField(confirm, { confirm = it }, strings.localAuthPasswordConfirmField, "setupConfirm")
        OutlinedTextField(hint, { hint = it }, label = { Text(strings.localAuthHintField) }, singleLine = true, modifier = Modifier.width(360.dp).testTag("setupHint"))
        Text(strings.localAuthHintWarning, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(520.dp))
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            error = when {
                user.isBlank() || pass.isEmpty() || hint.isBlank() -> strings.localAuthFieldsRequiredError
                pass != confirm -> strings.localAuthPasswordMismatchError
                else -> null
            }
            if (error == null) scope.launch {
                enableLocalSecurity(accountRepo, user, pass, hint)
                sessionVersion.value++
                onDone()
            }
        }) { Text(strings.localAuthActivateButton) }
        TextButton(onClick = { confirmSkip = true }) { Text(strings.localAuthSkipLink) }
    }
    if (confirmSkip) AlertDialog(
        onDismissRequest = { confirmSkip = false },
        title = { Text(strings.localAuthSkipDialogTitle) },
        text = { Text(strings.localAuthSkipDialogMessage) },
        confirmButton = { TextButton(onClick = { LocalAuthManager.skip(); confirmSkip = false; onDone() }) { Text(strings.localAuthSkipDialogConfirm) } },
        dismissButton = { TextButton(onClick = { confirmSkip = false }) { Text(strings.cancel) } },
    )
}

/**
 * The lock screen: choose an account, give its password. A remembered account opens directly.
 * "Forgot password" shows the hint, then the reset code checked for this machine; a valid code
 * wipes the protection and calls [onResetAccepted].
 */
@Composable
internal fun LockScreen(
    accountRepo: AccountRepository,
    licenseState: Ref.ObjectRef<LicenseState>,
    sessionVersion: MutableState<Int>,
    onUnlocked: () -> Unit,
    onResetAccepted: () -> Unit,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    var accounts by remember { mutableStateOf<List<UserAccount>>(emptyList()) }
    var chosen by remember { mutableStateOf<UserAccount?>(null) }
    var pass by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var forgot by remember { mutableStateOf(false) }
    var stuck by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        accounts = accountRepo.getAll()
        // With one account only, there is nothing to choose.
        if (accounts.size == 1) chosen = accounts[0]
    }

    CenteredColumn {
        Text(strings.localAuthLockTitle, style = MaterialTheme.typography.headlineSmall)
        val account = chosen
        if (account == null) {
            Text(strings.localAuthChooseAccountLabel)
            accounts.forEach { acc ->
                val remembered = LocalAuthManager.isRemembered(acc.id)
                Row(
                    Modifier.clickable {
                        if (remembered) {
                            SessionManager.currentSession = LocalAccounts.sessionFor(acc)
                            sessionVersion.value++
                            onUnlocked()
                        } else chosen = acc
                    }.padding(8.dp).testTag("account:${acc.username}"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(acc.username, style = MaterialTheme.typography.titleMedium)
                    if (remembered) Text(strings.localAuthRememberedBadge, style = MaterialTheme.typography.labelSmall)
                }
            }
            return@CenteredColumn
        }
        Text(account.username, style = MaterialTheme.typography.titleMedium)
        PasswordField(pass, { pass = it; error = null }, strings.localAuthPasswordField, "lockPass")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(rememberMe, { rememberMe = it })
            Text(strings.localAuthRememberMeLabel)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            scope.launch {
                if (authenticateLocal(accountRepo, account.id, pass)) {
                    if (rememberMe) LocalAuthManager.remember(account.id)
                    sessionVersion.value++
                    onUnlocked()
                } else error = strings.localAuthInvalidCredentialsError
            }
        }) { Text(strings.localAuthUnlockButton) }
        if (accounts.size > 1) TextButton(onClick = { chosen = null; pass = "" }) { Text(strings.localAuthBackToAccountsLink) }
        TextButton(onClick = { forgot = true }) { Text(strings.localAuthForgotPasswordLink) }
        if (forgot) {
            Text(strings.localAuthHintRevealTitle, style = MaterialTheme.typography.labelLarge)
            Text(LocalAuthManager.getHint() ?: "—")
            TextButton(onClick = { stuck = true }) { Text(strings.localAuthStillStuckLink) }
        }
        if (stuck) {
            Text(strings.localAuthContactSupportMessage, modifier = Modifier.width(520.dp))
            Text("${strings.machineIdLabel} : ${licenseState.element.machineId}")
            Text(strings.localAuthResetCodeWifiWarning, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(code, { code = it }, label = { Text(strings.localAuthResetCodeField) }, singleLine = true, modifier = Modifier.width(360.dp))
            OutlinedButton(enabled = code.isNotBlank(), onClick = {
                scope.launch {
                    if (withContext(Dispatchers.IO) { checkResetCode(licenseState, code.trim()) }) onResetAccepted()
                    else error = strings.localAuthResetCodeInvalidError
                }
            }) { Text(strings.localAuthResetCodeButton) }
        }
    }
}

@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String, tag: String) {
    OutlinedTextField(
        value, onChange, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(360.dp).testTag(tag),
    )
}
