/*
 * Fills a lazy row with one pill-shaped chip per recent number, and a tap on a chip saves that
 * number as the last dialled value through DataStoreManager. The chips come from whatever list
 * recentChips holds when invoke runs, and the save runs as a coroutine on the supplied scope.
 */
package ke.co.satas.call.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ke.co.satas.call.data.DataStoreManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecentChipsRowContent(
    private val recentChips: MutableState<List<RecentChip>>,
    private val scope: CoroutineScope,
    private val dataStore: DataStoreManager,
    private val navController: NavController,
    private val lastDialled: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Reading the list once keeps the count passed to items and the index lookups below on the
        // same list, so every index from 0 to size-1 is in range.
        val items = recentChips.value
        // Because key is null, items are identified by position, so adding a chip at the front
        // changes the identity of every chip after it.
        lazyListScope.items(
            count = items.size,
            key = null,
            contentType = { null },
        ) { index ->
            val chip = items[index]
            val carrier = lookupCarrier(chip.number)
            // The save is launched on scope, so the click returns at once and the write finishes
            // later, or never if scope is cancelled first. RoundedCornerShape(50) rounds the
            // corners by 50 percent, which gives the pill shape.
            Surface(
                onClick = { scope.launch { dataStore.saveLastDialled(chip.number) } },
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    // The icon has no content description, so accessibility services read the chip
                    // through its number text alone.
                    Icon(imageVector = Icons.Default.Phone, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(11.dp))
                    Text(
                        text = ".",
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                    )
                    // The number is shown exactly as stored, with no formatting, and with 2sp
                    // added between letters.
                    Text(
                        text = chip.number,
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium,
                        style = LocalTextStyle.current.copy(letterSpacing = 2.sp),
                    )
                }
            }
        }
    }
}
