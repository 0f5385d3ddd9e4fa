/*
 * Holds an OTP verification request: identifier, type and otp are required, while phone, email,
 * names, ID number, password and device details are optional and default to null.
 */
package ke.co.satas.call.data

/**
 * Most fields are nullable Strings with null defaults, so callers can pass just the ones they have
 * by name; app_build_code is the one Int.
 */
data class OtpVerifyBody(
    val identifier: String,
    val type: String,
    val otp: String,

    val phone: String? = null,

    val email: String? = null,

    val first_name: String?   = null,
    val last_name:  String?   = null,
    val id_number:  String?   = null,
    val password:   String?   = null,

    /** Defaults to "Android". */
    val device_name: String = "Android",

    // ── Device details ───────────────────────────────────────────
    val sim_country_iso:     String? = null,
    val network_country_iso: String? = null,
    val app_version:         String? = null,
    val app_build_code:      Int?    = null,
    val os_version:          String? = null,
    val device_model:        String? = null,
    val locale:              String? = null,
    val install_source:      String? = null,
    val timezone:            String? = null,
    val terms_version:       String? = null,
)
