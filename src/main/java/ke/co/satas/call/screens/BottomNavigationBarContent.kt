/*
 * Draws the four bottom navigation items, keypad, contacts, recents and profile, all tied to one
 * MutableIntState that the caller passes in and owns. Each item is selected when the state holds
 * its index, and clicking it writes that index. The write recomposes every reader, so the
 * highlight moves to the tapped item.
 */
package ke.co.satas.call.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/**
 * Must be called inside a RowScope, which is what NavigationBarItem requires.
 */
@Composable
internal fun RowScope.BottomNavigationBarContent(selectedTab: MutableIntState) {
    NavigationBarItem(
        selected = selectedTabIndex(selectedTab) == 0,
        onClick = remember(selectedTab) { { setSelectedTab(selectedTab, 0) } },
        icon = keypadTabIcon,
        label = keypadTabLabel,
    )
    NavigationBarItem(
        selected = selectedTabIndex(selectedTab) == 1,
        onClick = remember(selectedTab) { { setSelectedTab(selectedTab, 1) } },
        icon = contactsTabIcon,
        label = contactsTabLabel,
    )
    NavigationBarItem(
        selected = selectedTabIndex(selectedTab) == 2,
        onClick = remember(selectedTab) { { setSelectedTab(selectedTab, 2) } },
        icon = recentsTabIcon,
        label = recentsTabLabel,
    )
    NavigationBarItem(
        selected = selectedTabIndex(selectedTab) == 3,
        onClick = remember(selectedTab) { { setSelectedTab(selectedTab, 3) } },
        icon = profileTabIcon,
        label = profileTabLabel,
    )
}

/**
 * Reading intValue during composition subscribes the caller, so it recomposes whenever the index
 * changes.
 */
internal fun selectedTabIndex(s: MutableIntState): Int = s.intValue
/**
 * Stores any Int without a range check. An index outside 0..3, such as 4, leaves no item selected.
 */
internal fun setSelectedTab(s: MutableIntState, i: Int) { s.intValue = i }

// Tabs in MainScreen order: 0 keypad, 1 contacts, 2 recents, 3 profile. The label names each
// tab, so the icons carry no description of their own.
internal val keypadTabIcon: @Composable () -> Unit = { Icon(Icons.Filled.Dialpad, contentDescription = null) }
internal val keypadTabLabel: @Composable () -> Unit = { Text("Keypad") }
internal val contactsTabIcon: @Composable () -> Unit = { Icon(Icons.Filled.Contacts, contentDescription = null) }
internal val contactsTabLabel: @Composable () -> Unit = { Text("Contacts") }
internal val recentsTabIcon: @Composable () -> Unit = { Icon(Icons.Filled.History, contentDescription = null) }
internal val recentsTabLabel: @Composable () -> Unit = { Text("Recents") }
internal val profileTabIcon: @Composable () -> Unit = { Icon(Icons.Filled.Person, contentDescription = null) }
internal val profileTabLabel: @Composable () -> Unit = { Text("Profile") }
