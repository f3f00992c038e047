package ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import i18n.LocalStrings

/** Results shown per bucket before "show more". */
private const val BUCKET_PREVIEW = 5

/**
 * The search panel of one page: a query field and the hits grouped by the field that matched.
 * Choosing a hit calls [onResult]; the close button calls [onDismiss].
 */
@Composable
fun PageSearchPanel(
    query: String,
    onQueryChange: (String) -> Unit,
    buckets: List<SearchBucket>,
    onResult: (SearchResult) -> Unit,
    onDismiss: () -> Unit,
    title: String = LocalStrings.current.pageSearchTitle,
) {
    val strings = LocalStrings.current
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("✕") }
            }
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                placeholder = { Text(strings.searchPlaceholder) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("searchQuery"),
            )
            if (query.trim().length >= 2 && buckets.isEmpty()) Text(strings.noResults)
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                items(buckets) { bucket -> SearchBucketView(bucket, onResult) }
            }
        }
    }
}

@Composable
private fun SearchBucketView(bucket: SearchBucket, onResult: (SearchResult) -> Unit) {
    val strings = LocalStrings.current
    var expanded by remember(bucket) { mutableStateOf(false) }
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(bucket.label, fontWeight = FontWeight.Bold)
        val shown = if (expanded) bucket.results else bucket.results.take(BUCKET_PREVIEW)
        shown.forEach { hit ->
            Text(
                hit.summary,
                modifier = Modifier.fillMaxWidth().clickable { onResult(hit) }.padding(vertical = 4.dp, horizontal = 8.dp),
            )
        }
        if (bucket.results.size > BUCKET_PREVIEW) {
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) strings.showLess else strings.showMoreCount.format(bucket.results.size - BUCKET_PREVIEW))
            }
        }
    }
}
