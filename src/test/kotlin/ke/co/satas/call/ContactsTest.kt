package ke.co.satas.call

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 11: device contacts on the Contacts tab; picking one fills the dialer. */
@RunWith(AndroidJUnit4::class)
class ContactsTest {
    @get:Rule val app = AppRule()

    /** The device's contacts provider, holding two people (one saved twice). */
    class DeviceContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                addRow(arrayOf("Jane Wambui", "+254 722-000-333"))
                addRow(arrayOf("Jane Wambui", "+254722000333"))
                addRow(arrayOf("Otieno Ouma", "(0733) 987 654"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test fun deviceContactsListAndFillTheDialer() {
        Robolectric.setupContentProvider(DeviceContacts::class.java, "com.android.contacts")
        app.saveSession("254712345678")
        app.launch()
        app.awaitRoute("main")
        // Without READ_CONTACTS the list stays empty.
        app.click("Contacts")
        app.awaitText("No contacts")
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.click("Recents")
        app.click("Contacts")
        app.awaitText("Otieno Ouma")
        // Formatting is stripped, so the two copies of Jane's number are one row.
        assertTrue(app.texts().containsAll(listOf("+254722000333", "0733987654")))
        assertTrue(app.texts().count { it == "Jane Wambui" } == 1)
        app.click("Otieno Ouma")
        app.awaitText("0733 987 654")
        assertTrue(app.texts().containsAll(listOf("Otieno Ouma", "Airtel Kenya")))
    }
}
