package ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The screens' outlined action button: a text label, or any content. */
@Composable
fun AmanahOutlinedButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    label: String = "",
    content: @Composable RowScope.() -> Unit = { Text(label) },
) {
    OutlinedButton(onClick = onClick, enabled = enabled, content = content)
}

/** The red outlined button that opens a reset (delete by date range) dialog. */
@Composable
fun AmanahResetButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    label: String = "",
    content: @Composable RowScope.() -> Unit = { Text(label) },
) {
    val red = MaterialTheme.colorScheme.error
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        border = BorderStroke(1.dp, if (enabled) red else red.copy(alpha = 0.3f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = red),
        content = content,
    )
}

/** A figure card: title, value in [valueColor], optional subtitle. */
@Composable
fun StatCard(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    valueColor: Color = Color.Unspecified,
) {
    Card(modifier = modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = valueColor)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
    }
}
