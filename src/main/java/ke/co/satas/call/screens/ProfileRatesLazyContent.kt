/*
 * Supplies the rows of a rate list as a function object that a lazy list calls with its scope.
 * Each row shows a destination name, its prefix with a leading plus sign, and a per-minute price.
 * The price comes from formatPerMin, given the row's rate, whether the current user's rate plan is
 * exactly "diaspora", and the figure kesPerUsd returns for that user. userInfo is read inside each
 * item, so a change to that state recomposes the rows with the new plan.
 */
package ke.co.satas.call.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ke.co.satas.call.data.RateRow
import ke.co.satas.call.data.UserInfo
import ke.co.satas.call.data.kesPerUsd

/**
 * Builds the rows of a rate list: one row per entry of rates, in list order, each followed by a
 * divider.
 */
internal class ProfileRatesLazyContent(
    private val rates: List<RateRow>,
    private val userInfo: State<UserInfo?>,
) : (LazyListScope) -> Unit {
    /**
     * Implementing the function type lets an instance be passed wherever a (LazyListScope) -> Unit
     * content block is expected.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // No key is given, so rows are identified by position; an empty rates list adds no rows
        // and no dividers.
        lazyListScope.items(
            items = rates,
            itemContent = { r ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the name column all the width the price text leaves, which
                    // pushes the price to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = r.displayName,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // A prefix of 254 shows as +254.
                        Text(
                            text = "+${r.prefix}",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                    // A null user counts as not on the diaspora plan; kesPerUsd is called on the
                    // nullable value, so it must accept null.
                    Text(
                        text = formatPerMin(
                            r.ratePerMin,
                            userInfo.value?.ratePlan == "diaspora",
                            userInfo.value.kesPerUsd(),
                        ),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Divider()
            },
        )
    }
}
