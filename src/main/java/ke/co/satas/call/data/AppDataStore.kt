/*
 * Declares one process-wide Preferences DataStore, stored as satas_prefs and reachable from any
 * Context as dataStore.
 */
package ke.co.satas.call.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "satas_prefs")
