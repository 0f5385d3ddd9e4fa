/*
 * Reads every phone row from the device contacts provider, sorted by display name. It strips
 * spaces, hyphens and parentheses from each number, skips rows without a name or number, and
 * publishes the list, de-duplicated by number, into contactsState.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.provider.ContactsContract

import androidx.compose.runtime.MutableState

internal suspend fun loadContacts(context: Context, contactsState: MutableState<List<DeviceContact>>) {
    val list = mutableListOf<DeviceContact>()
    // When query returns null, the loop never runs and contactsState receives an empty list.
    context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        ),
        null, null,
        "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
    )?.use { c ->
        val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val numIdx  = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        while (c.moveToNext()) {
            val name = c.getString(nameIdx) ?: continue
            val num  = c.getString(numIdx)?.replace(Regex("[\\s\\-()]"), "") ?: continue
            // "(0712) 345-678" becomes "0712345678", and a number made only of stripped characters
            // ends up empty and is dropped. For duplicates, distinctBy keeps the first row, which
            // is the one with the alphabetically earliest name.
            if (num.isNotEmpty()) list.add(DeviceContact(name, num))
        }
    }
    // Deduplicate by number
    contactsState.value = list.distinctBy { it.number }
}
