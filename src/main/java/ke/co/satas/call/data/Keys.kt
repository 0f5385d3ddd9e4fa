package ke.co.satas.call.data

import androidx.datastore.preferences.core.PreferencesKeys

/**
 * These key names are what is stored on disk, so renaming a string strands the values already
 * saved under the old name.
 */
object Keys {
    val TOKEN            = PreferencesKeys.stringKey("auth_token")
    val SIP_CREDS        = PreferencesKeys.stringKey("sip_credentials")
    val USER_INFO        = PreferencesKeys.stringKey("user_info")
    val DISPLAY_NAME     = PreferencesKeys.stringKey("display_name")
    val PROFILE_PHOTO_URI = PreferencesKeys.stringKey("profile_photo_uri")
    val LAST_DIALLED     = PreferencesKeys.stringKey("last_dialled")
    /** Preferred codec. */
    val CODEC_PREF       = PreferencesKeys.stringKey("codec_pref")
    /** Last identifier used to log in. */
    val LAST_IDENTIFIER  = PreferencesKeys.stringKey("last_identifier")
    /** Persisted "Remember me" preference. */
    val REMEMBER_ME      = PreferencesKeys.booleanKey("remember_me_pref")
}
