/*
 * Defines eight string keys and one boolean key for a DataStore Preferences store, and each key's
 * quoted name is what gets persisted.
 */
package ke.co.satas.call.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object Keys {
    /**
     * Saved values are found by these quoted names, so renaming one leaves anything stored under
     * the old name unread.
     */
    val TOKEN            = stringPreferencesKey("auth_token")
    val SIP_CREDS        = stringPreferencesKey("sip_credentials")
    val USER_INFO        = stringPreferencesKey("user_info")
    val DISPLAY_NAME     = stringPreferencesKey("display_name")
    val PROFILE_PHOTO_URI = stringPreferencesKey("profile_photo_uri")
    val LAST_DIALLED     = stringPreferencesKey("last_dialled")
    /** Preferred codec. */
    val CODEC_PREF       = stringPreferencesKey("codec_pref")
    /** Last identifier used to log in. */
    val LAST_IDENTIFIER  = stringPreferencesKey("last_identifier")
    /** Persisted "Remember me" preference. */
    val REMEMBER_ME      = booleanPreferencesKey("remember_me_pref")
}
