/*
 * Collects SIM and network country, install source, app, OS and locale details, and sends them to
 * the verify endpoint. The OTP and any non-blank signup draft fields go with them. It returns the
 * raw Retrofit response without checking its status.
 */
package ke.co.satas.call.screens

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone
import ke.co.satas.call.BuildConfig
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.AuthResponse
import ke.co.satas.call.data.OtpVerifyBody
import ke.co.satas.call.data.SignupDraft
import retrofit2.Response

internal suspend fun verifyOtpResponse(
    context: Context,
    identifier: String,
    type: String,
    code: String
): Response<AuthResponse> {
    // The safe cast leaves tm null when the service isn't a TelephonyManager, and both country
    // values then stay null.
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Uppercasing with Locale.ROOT keeps the result independent of the device locale, so "ke"
    // becomes "KE". A blank value becomes null.
    val simIso = tm?.simCountryIso?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
    val netIso = tm?.networkCountryIso?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
    // runCatching swallows any package manager exception, leaving install_source null.
    val installerPkg: String? = runCatching {
        // API 30 and above use getInstallSourceInfo, while older devices fall back to the
        // deprecated getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()
    // Each blank SignupDraft field is sent as null. The trim on device_model drops the stray space
    // when MANUFACTURER or MODEL is empty.
    return ApiClient.get(context).verifyOtp(
        OtpVerifyBody(
            identifier = identifier,
            type = type,
            otp = code,
            phone = SignupDraft.phone.takeIf { it.isNotBlank() },
            email = SignupDraft.email.takeIf { it.isNotBlank() },
            first_name = SignupDraft.firstName.takeIf { it.isNotBlank() },
            last_name = SignupDraft.lastName.takeIf { it.isNotBlank() },
            id_number = SignupDraft.idNumber.takeIf { it.isNotBlank() },
            password = SignupDraft.password.takeIf { it.isNotBlank() },
            sim_country_iso = simIso,
            network_country_iso = netIso,
            app_version = BuildConfig.VERSION_NAME,
            app_build_code = BuildConfig.VERSION_CODE,
            os_version = Build.VERSION.RELEASE,
            device_model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            locale = Locale.getDefault().toLanguageTag(),
            install_source = installerPkg,
            timezone = TimeZone.getDefault().id,
            terms_version = "1.0"
        )
    )
}
