/*
 * Prepares process-wide state at launch. Creating notification channels, registering the Telecom
 * phone account and installing a crash handler run synchronously, and the heavier work is handed
 * to an IO coroutine. That coroutine waits 1.2 s, initializes LinphoneManager on the main thread
 * and waits up to 10 s for it. It then restores a non-"auto" codec preference and, when a token
 * and SIP credentials are both stored, registers the SIP account, starts SipForegroundService and
 * runs an 8 s registration watchdog. The crash handler saves each uncaught exception to
 * crash_log.txt and SharedPreferences, the next launch uploads that file, and the companion
 * helpers let other code read or clear it.
 */
package ke.co.satas.call

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.telecom.SatasTelecom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class SatasApp : Application() {

    /**
     * Only the first three steps run before onCreate returns. Linphone, DataStore and network work
     * all happen inside the launched coroutine, so app startup never waits on them.
     */
    override fun onCreate() {
        super.onCreate()
        registerNotificationChannels()

        // Register Telecom PhoneAccount — lightweight, do immediately
        SatasTelecom.registerPhoneAccount(applicationContext)

        // Installed before the coroutine starts, so any uncaught exception from this point on is
        // saved for upload at the next launch.
        setupCrashHandler()

        // Run everything else on a background thread.
        CoroutineScope(Dispatchers.IO).launch {
            // Short delay before the heavier startup work
            kotlinx.coroutines.delay(1200)

            // Init Linphone on the main thread. The later steps (codec pref apply,
            // account registration) assume the Linphone Core is ready, so wait for
            // the init to finish (with a 10s safety timeout) before continuing.
            val initLatch = kotlinx.coroutines.CompletableDeferred<Unit>()
            // Main-looper posts run in the order they were posted, so this init, the codec post
            // and the registerAccount post below execute in that sequence.
            Handler(Looper.getMainLooper()).post {
                try {
                    LinphoneManager.initialize(applicationContext)
                } catch (e: Throwable) {
                    android.util.Log.e("SatasApp", "Linphone init failed: ${e.message}", e)
                } finally {
                    // Completing in finally means a throwing initialize releases the waiting
                    // coroutine at once, instead of leaving it to sit out the full timeout.
                    initLatch.complete(Unit)
                }
            }
            try {
                // After 10 s withTimeout throws TimeoutCancellationException, which is caught
                // below, so startup continues even if the init has not finished.
                kotlinx.coroutines.withTimeout(10_000L) { initLatch.await() }
            } catch (e: Throwable) {
                android.util.Log.w("SatasApp", "Linphone init didn't finish within 10s — proceeding anyway")
            }

            // Restore the user's chosen codec preference before the SIP account registers.
            try {
                val pref = DataStoreManager(applicationContext).codecPref.first()
                // The default "auto" needs no change, so only an explicit choice is sent. Because
                // it is posted after the init post and before the register post, it is applied
                // before the account registers.
                if (pref != "auto") {
                    Handler(Looper.getMainLooper()).post {
                        LinphoneManager.applyCodecPreference(pref)
                    }
                }
            } catch (e: Throwable) {
                android.util.Log.w("SatasApp", "codec pref restore failed: ${e.message}")
            }

            // Re-register SIP with the saved credentials using the existing Core.
            var registered = false
            try {
                val dataStore = DataStoreManager(applicationContext)
                val token = dataStore.token.first()
                val sipCreds = dataStore.sipCredentials.first()
                // Both values must be stored. If either is null, nothing is registered, the
                // service is not started and registered stays false, which also skips the
                // watchdog.
                if (token != null && sipCreds != null) {
                    ApiClient.authToken = token
                    Handler(Looper.getMainLooper()).post {
                        try {
                            LinphoneManager.registerAccount(
                                sipCreds.username, sipCreds.password,
                                sipCreds.domain, sipCreds.port
                            )
                        } catch (e: Throwable) {
                            android.util.Log.e("SatasApp", "Auto registerAccount failed: ${e.message}", e)
                        }
                    }
                    // Start foreground service to keep process alive + SIP registered
                    startSipService()
                    // This flag means the registration was posted, not that it succeeded; the
                    // watchdog checks the real state.
                    registered = true
                }
            } catch (e: Throwable) {
                android.util.Log.e("SatasApp", "Auto-register SIP failed: ${e.message}", e)
            }

            // SIP registration watchdog: 8s after launch, check if we're registered;
            // if not, refresh the registrations.
            if (registered) {
                // The delay is timed from the register post, so the account gets about 8 s before
                // refreshRegistrations is posted.
                kotlinx.coroutines.delay(8_000)
                try {
                    if (!LinphoneManager.isRegistered()) {
                        android.util.Log.w("SatasApp", "watchdog: SIP not registered after 8s — refreshing")
                        Handler(Looper.getMainLooper()).post { LinphoneManager.refreshRegistrations() }
                    }
                } catch (e: Throwable) {
                    android.util.Log.w("SatasApp", "register watchdog failed: ${e.message}")
                }
            }

            // Upload any saved crash report from the previous session.
            try {
                val crashFile = java.io.File(filesDir, "crash_log.txt")
                if (crashFile.exists() && crashFile.length() > 0) {
                    // Caps the uploaded text at 8000 characters. Traces written by
                    // setupCrashHandler are already limited to 3000 characters plus the thread
                    // line.
                    val trace = crashFile.readText().take(8000)
                    val api = ApiClient.get(applicationContext)
                    val resp = api.postCrashReport(
                        ke.co.satas.call.data.CrashReportRequest(
                            trace = trace,
                            appVersion = BuildConfig.VERSION_NAME,
                            buildCode = BuildConfig.VERSION_CODE,
                            deviceModel = android.os.Build.MODEL,
                            androidVersion = android.os.Build.VERSION.RELEASE,
                        )
                    )
                    if (resp.isSuccessful) {
                        // Only clear after a successful upload
                        crashFile.delete()
                        android.util.Log.d("SatasApp", "crash report uploaded + cleared")
                    } else {
                        // On a non-2xx response the file is kept, so the next launch retries the
                        // upload.
                        android.util.Log.w("SatasApp", "crash report upload failed: ${resp.code()}")
                    }
                }
            } catch (e: Throwable) {
                // Never let a reporting failure crash the launch.
                android.util.Log.w("SatasApp", "crash report upload error: ${e.message}")
            }
        }
    }

    /**
     * Start the SIP foreground service to keep process alive.
     */
    private fun startSipService() {
        try {
            val intent = android.content.Intent(this, SipForegroundService::class.java)
            // A failure here is only logged and swallowed, so the startup coroutine still goes on
            // to the watchdog and the crash upload.
            startForegroundService(intent)
        } catch (e: Throwable) {
            android.util.Log.e("SatasApp", "Failed to start foreground service: ${e.message}")
        }
    }

    private fun setupCrashHandler() {
        // Captured before it is replaced, so the previous handler still receives the exception
        // once the report is saved; if it is null, nothing is chained.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val trace = sw.toString()
                // Keeps only the first 3000 characters of the stack trace, prefixed with the
                // thread name, so the file and the preference stay bounded.
                val log = "Thread:${thread.name}\n${trace.take(3000)}"

                android.util.Log.e("SatasCRASH", log)

                // Save to file AND SharedPreferences (commit = synchronous)
                try { File(filesDir, "crash_log.txt").writeText(log) } catch (_: Exception) {}
                // commit() writes synchronously, unlike apply(), so the entry is stored before
                // control passes to the default handler.
                getSharedPreferences("crash", Context.MODE_PRIVATE).edit().putString("last_crash", log).commit()

                // Show a toast with the crash
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    try {
                        android.widget.Toast.makeText(
                            applicationContext,
                            "CRASH: ${throwable.javaClass.simpleName}: ${throwable.message?.take(80)}",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}

            // Give toast time to display
            Thread.sleep(500)

            // Runs last, after the report is saved and the 500 ms pause, so the original crash
            // handling still happens.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun registerNotificationChannels() {
        // Notification channels exist only from API 26; on older versions the method returns
        // before touching NotificationManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return

        // All four channels use IMPORTANCE_HIGH; incoming_calls is the only one without
        // enableLights.
        nm.createNotificationChannel(NotificationChannel(
            "voicemails", "Voicemails", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "New voicemail received"
            enableLights(true)
        })

        nm.createNotificationChannel(NotificationChannel(
            "missed_calls_v2", "Missed Calls", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Inbound calls you missed"
            enableLights(true)
        })

        nm.createNotificationChannel(NotificationChannel(
            "incoming_calls", "Incoming Calls", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Ringing calls"
        })

        nm.createNotificationChannel(NotificationChannel(
            "low_balance", "Low Balance", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Top-up reminders when balance drops below KES 50"
            enableLights(true)
        })
    }

    companion object {
        /** Pull any crash log recorded during the last session. */
        fun getLastCrash(ctx: Context): String? {
            val f = File(ctx.filesDir, "crash_log.txt")
            // The file takes precedence, and the preference is read only when no file exists. Null
            // comes back only if neither holds a log, and an existing empty file yields an empty
            // string.
            if (f.exists()) return f.readText()
            return ctx.getSharedPreferences("crash", Context.MODE_PRIVATE).getString("last_crash", null)
        }

        /** Clear the saved crash log. */
        fun clearCrash(ctx: Context) {
            // Both copies are removed, the preference synchronously, so a following getLastCrash
            // returns null.
            File(ctx.filesDir, "crash_log.txt").delete()
            ctx.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().remove("last_crash").commit()
        }
    }
}
