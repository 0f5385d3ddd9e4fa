package ke.co.satas.call.screens

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Pull-to-refresh wrapper for fixed-height content.  This wrapper
 * supplies Material's [pullRefresh] gesture detector and
 * `PullRefreshIndicator` chrome around the content by wrapping it in
 * a vertical scroller whose child is sized to the viewport height.
 *
 * Content is rendered into a [BoxWithConstraints] so the outer
 * vertical scroller knows its viewport height and can size the
 * content's root Box to that exact height via [height].
 *
 * @param refreshing    true while a refresh is in flight — drives
 *                      the indicator spinner.
 * @param onRefresh     fired when Material's gesture detector
 *                      decides the user has committed to a pull.
 * @param modifier      layout modifier applied to the enclosing
 *                      [BoxWithConstraints].
 * @param content       the fixed-height root; receives the measured
 *                      viewport [Dp] as its argument.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun PullToRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (viewportHeight: Dp) -> Unit,
) {
    val refreshState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = onRefresh,
    )

    // pullRefresh reads nested-scroll drags from the scroller below, so the gesture only registers
    // when a scrollable child exists.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().pullRefresh(refreshState),
    ) {
        val viewportHeight = maxHeight

        Box(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // The child is exactly one viewport tall, so the scroller has no real range and only
            // forwards pull drags as overscroll.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(viewportHeight),
            ) {
                // Content gets the viewport height so it can lay out against the visible area, not
                // the scroller's unbounded height.
                content(viewportHeight)
            }
        }

        // Declared after the scroller so it draws on top of the content.
        PullRefreshIndicator(
            refreshing = refreshing,
            state = refreshState,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}
