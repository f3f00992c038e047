/*
 * Runs coroutine work so that an IllegalStateException becomes an error string instead of
 * escaping, and shows that string in a dialog. The dialog appears only while the message is
 * non-null, so onDismiss must reset the message to null to close it.
 */
package ui.component

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import i18n.LocalStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 启动协程执行 [block]，接住其中抛出的 [IllegalStateException]，
 * 把异常信息（为空时用空串）交给 [onError]，由各页面渲染 [LockErrorDialog]。
 */
fun CoroutineScope.launchSafely(onError: (String) -> Unit, block: suspend () -> Unit): Job =
    launch {
        try {
            block()
        } catch (e: IllegalStateException) {
            // Only IllegalStateException is caught; other exceptions still reach the scope. A null
            // message becomes "", which is non-null, so the dialog still opens, with empty text.
            onError(e.message ?: "")
        }
    }

/** 统一的错误弹窗：传入错误文本非空时显示，点确定或关闭时调用 [onDismiss]。 */
@Composable
fun LockErrorDialog(message: String?, onDismiss: () -> Unit) {
    val strings = LocalStrings.current
    if (message != null) {
        // Both dismissing outside and pressing the button call the same onDismiss.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { Button(onClick = onDismiss) { Text("OK") } },
            title = { Text(strings.errorTitle) },
            text = { Text(message) },
        )
    }
}
