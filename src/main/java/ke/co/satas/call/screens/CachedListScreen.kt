/*
 * Draws a list screen for data the caller owns. The caller passes the loading flag, the current
 * rows, a key extractor and a row composable, and this function only chooses between spinner,
 * empty message and list. Deciding on loading and emptiness together lets callers show cached rows
 * at once and clear loading when their refresh ends, without the rows giving way to a spinner. The
 * key must be distinct for each item and saveable in an Android Bundle, as LazyColumn requires;
 * Long ids qualify.
 */
package ke.co.satas.call.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * A screen listing cached rows under a [title] bar with a back arrow: a spinner while [loading]
 * with no rows, [emptyText] under [emptyIcon] once loaded empty, else one [row] per item of [list].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> CachedListScreen(
    navController: NavController,
    title: String,
    loading: Boolean,
    list: List<T>,
    key: (T) -> Any,
    emptyIcon: ImageVector,
    emptyText: String,
    row: @Composable (T) -> Unit,
) {
    // The back arrow pops the NavController back stack; the Scaffold padding is applied to the Box
    // so content clears the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Example: loading with 3 rows shows the list, loading with 0 rows shows the spinner,
            // and finished with 0 rows shows the empty message.
            when {
                // Branch order matters. The spinner shows only while loading with no cached rows,
                // and cached rows stay visible during the refresh.
                loading && list.isEmpty() -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { CircularProgressIndicator() }

                // This branch is reached only after loading finishes with no rows.
                list.isEmpty() -> Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon is decorative, so it has no content description; the text below
                    // carries the meaning.
                    Icon(emptyIcon, null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.outline)
                    Spacer(Modifier.height(16.dp))
                    Text(emptyText, color = MaterialTheme.colorScheme.outline)
                }

                else -> LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying rows by id keeps each row's identity when rows are removed or the
                    // list is replaced.
                    items(list, key = key) { row(it) }
                }
            }
        }
    }
}
