package ke.co.satas.call.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.BottomNavigationBarContent(selectedTab: MutableIntState) {
    NavigationBarItem(
        selected = selectedTabIndex(selectedTab) == 0,
        onClick = remember(selectedTab) { { setSelectedTab(selectedTab, 0) } },
        icon = firstTabIcon,
        label = firstTabLabel,
    )
    NavigationBarItem(
        selected = selectedTabIndex(selectedTab) == 1,
        onClick = remember(selectedTab) { { setSelectedTab(selectedTab, 1) } },
        icon = secondTabIcon,
        label = secondTabLabel,
    )
    NavigationBarItem(
        selected = selectedTabIndex(selectedTab) == 2,
        onClick = remember(selectedTab) { { setSelectedTab(selectedTab, 2) } },
        icon = thirdTabIcon,
        label = thirdTabLabel,
    )
    NavigationBarItem(
        selected = selectedTabIndex(selectedTab) == 3,
        onClick = remember(selectedTab) { { setSelectedTab(selectedTab, 3) } },
        icon = fourthTabIcon,
        label = fourthTabLabel,
    )
}
