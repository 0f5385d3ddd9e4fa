/*
 * Builds one recent-calls row from a list index, pulling the record from the held list and sending
 * its call action to initiateCall with the stored context, scope and navigation controller.
 */
package ke.co.satas.call.screens

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import ke.co.satas.call.data.CallRecord
import ke.co.satas.call.data.UserInfo
import ke.co.satas.call.data.kesPerUsd

import kotlinx.coroutines.CoroutineScope

// Row content for one entry of the recent calls list: the call item followed by a divider.
internal class RecentsItemContent(
    private val items: List<CallRecord>,
    private val isDiasporaInRecents: Boolean,
    private val recentsUserInfo: State<UserInfo?>,
    private val scope: CoroutineScope,
    private val navController: NavController?,
    private val context: Context,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val item = items[index]
        // Reading the user info state here subscribes the row, so a change to that state
        // recomposes it with the new rate.
        CallHistoryItem(
            item,
            isDiasporaInRecents,
            recentsUserInfo.value.kesPerUsd(),
            { number -> initiateCall(context, number, scope, navController) },
        )
        Divider(modifier = Modifier.padding(horizontal = 16.dp))
    }
}
