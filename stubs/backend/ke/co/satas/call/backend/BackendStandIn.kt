// Stand-in for the Satas Call backend (BuildConfig.API_BASE), not the real service. A small HTTP
// server on 127.0.0.1 that serves the ApiService endpoints the app calls under /voip-api/v1/ (plus the
// voicemail and recording audio URLs the screens build) from in-memory state loaded from
// stubs/backend/seed.json: accounts, OTP codes, expiring access tokens and refresh tokens, balances,
// lists, read flags, deletes, forwarding and the recording switch. Payments stay unpaid: STK push
// and Pesapal are accepted but credit nothing; Google purchases are refused unless a test allows them.
//
// Seeded accounts (identifier = phone digits or email; see seed.json for the rest):
//   Amina Wanjiku   254712345678 / amina.wanjiku@example.com  password Amina2025  kenyan,   KES 250, 55 calls
//   Brian Otieno    254733111222 (no email)                   no password         kenyan,   KES 40
//   Grace Muthoni   14155550100  / grace.muthoni@example.com  password Grace2025  diaspora (USD), KES 1290
//   David Kamau     254722000333 / david.kamau@example.com    password David2025  kenyan,   no DID
// Every password login also asks for a code: by SMS to a Kenyan number, else by email.
// OTP codes are printed to stdout (the SMS/email they stand in for) and readable with lastOtp().
package ke.co.satas.call.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Serves the app's API on a random loopback port from state that lives only in memory, so every
 * start or reset() goes back to seed.json and nothing persists. Requests run one at a time under
 * one lock, even though four threads accept them. No outside service is ever reached. Codes are
 * printed rather than sent, and the payment and purchase routes never contact M-Pesa, Pesapal or
 * Google Play. What a payment or purchase check would decide comes only from the seed and the two
 * test switches.
 */
class BackendStandIn(private val seedFile: File = File("stubs/backend/seed.json")) {

    /** Read-only snapshot of one account, for assertions. */
    data class AccountView(
        val uuid: String, val phone: String?, val email: String?, val fullName: String, val idNumber: String?,
        val hasPassword: Boolean, val sipUsername: String, val sipPassword: String,
        val sipDomain: String, val did: String?, val balanceKes: Double, val ratePlan: String,
        val forwardingEnabled: Boolean, val forwardingNumber: String, val recordingEnabled: Boolean,
        val fcmTokens: List<String>, val device: Map<String, Any?>,
    )

    private class Account(
        val uuid: String, var phone: String?, var email: String?, val firstName: String, val lastName: String,
        val idNumber: String?, var password: String?, val sipUsername: String,
        val sipPassword: String, val sipDomain: String, val did: String?, var balanceKes: Double, val ratePlan: String,
    ) {
        var isNew = false
        var forwardEnabled = false
        var forwardNumber = ""
        var recordingEnabled = false
        val calls = mutableListOf<JsonObject>()
        val topups = mutableListOf<JsonObject>()
        val transactions = mutableListOf<JsonObject>()
        val recordings = mutableListOf<JsonObject>()
        val voicemails = mutableListOf<JsonObject>()
        val readAnnouncements = mutableSetOf<Long>()
        val fcmTokens = mutableListOf<String>()
        val device = linkedMapOf<String, Any?>()
    }

    private class Otp(val code: String, val expiresAt: Long, var used: Boolean = false)
    private class Access(val uuid: String, var expiresAt: Long)
    private class Req(val method: String, val path: List<String>, val query: Map<String, String>, val body: JsonObject, val token: String?) {
        var id = 0L
        /** True when method and path fit pattern; a "{id}" segment must be a number and lands in [id]. */
        fun on(m: String, pattern: String): Boolean {
            val ps = pattern.split('/')
            if (method != m || ps.size != path.size) return false
            return ps.indices.all { i -> if (ps[i] == "{id}") path[i].toLongOrNull()?.also { id = it } != null else ps[i] == path[i] }
        }
    }
    private class Res(val code: Int, val body: Any?, val type: String = "application/json; charset=utf-8")

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val rnd = SecureRandom()
    private var server: HttpServer? = null

    private lateinit var seed: JsonObject
    private val accounts = mutableListOf<Account>()
    private val otps = HashMap<String, Otp>()              // normalised identifier -> latest code
    private val pending2fa = HashMap<String, Long>()       // account uuid -> password checked, OTP due until
    private val access = HashMap<String, Access>()
    private val refresh = HashMap<String, String>()        // refresh token -> account uuid
    private val redeemed = HashMap<String, String>()       // Google purchase token -> account uuid
    private val crashes = mutableListOf<Map<String, Any?>>()
    private var nextNumber = 0L                            // numbers new accounts' SIP username and DID
    private var nextOrder = 0L                             // Pesapal order tracking ids

    @Volatile var googlePurchasesAllowed = false
    @Volatile var accessTokenTtlSeconds = 3600L

    init { reset() }

    fun start(): BackendStandIn = apply {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext(PREFIX) { handle(it) }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.start()
        server = s
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}$PREFIX"

    /** Back to the seed: accounts, lists, codes, tokens, crash reports; the two switches back to their defaults. */
    fun reset() = synchronized(lock) {
        seed = JsonParser.parseString(seedFile.readText()).asJsonObject
        accounts.clear(); otps.clear(); pending2fa.clear(); access.clear(); refresh.clear(); redeemed.clear(); crashes.clear()
        googlePurchasesAllowed = false
        accessTokenTtlSeconds = 3600L
        nextNumber = seed.getAsJsonObject("new_account")["next_number"].asLong
        nextOrder = 700001L
        for (e in seed.getAsJsonArray("accounts")) {
            val o = e.asJsonObject
            val a = Account(o.str("uuid")!!, o.str("phone"), o.str("email"), o.str("first_name")!!, o.str("last_name")!!,
                o.str("id_number"), o.str("password"), o.str("sip_username")!!,
                o.str("sip_password")!!, o.str("sip_domain")!!, o.str("did"), o["balance_kes"].asDouble, o.str("rate_plan")!!)
            val fw = o.getAsJsonObject("forwarding")
            a.forwardEnabled = fw["enabled"].asBoolean; a.forwardNumber = fw.str("number") ?: ""
            a.recordingEnabled = o["recording_enabled"].asBoolean
            o.getAsJsonArray("read_announcements").forEach { a.readAnnouncements += it.asLong }
            for ((k, list) in listOf("calls" to a.calls, "topups" to a.topups, "transactions" to a.transactions,
                    "recordings" to a.recordings, "voicemails" to a.voicemails)) {
                o.getAsJsonArray(k).forEach { list += it.asJsonObject.deepCopy() }
            }
            accounts += a
        }
    }

    /** The latest code issued for this identifier (or, failing that, for the same account's other identifier). */
    fun lastOtp(identifier: String): String? = synchronized(lock) {
        val key = norm(identifier)
        otps[key]?.code ?: find(key)?.let { a -> listOfNotNull(a.phone, a.email).firstNotNullOfOrNull { otps[it]?.code } }
    }

    /** Every access token issued so far is now expired; refresh tokens stay valid. */
    fun expireAccessTokens() = synchronized(lock) { access.values.forEach { it.expiresAt = 0L } }

    /** JSON of an AuthResponse for an existing account, as verifyOtp would return it. */
    fun issueSession(identifier: String): String = synchronized(lock) {
        val a = requireNotNull(find(norm(identifier))) { "no account for $identifier" }
        gson.toJson(session(a, null))
    }

    fun account(identifier: String): AccountView? = synchronized(lock) {
        find(norm(identifier))?.let { a ->
            AccountView(a.uuid, a.phone, a.email, fullName(a), a.idNumber, a.password != null, a.sipUsername,
                a.sipPassword, a.sipDomain, a.did, a.balanceKes, a.ratePlan, a.forwardEnabled, a.forwardNumber,
                a.recordingEnabled, a.fcmTokens.toList(), a.device.toMap())
        }
    }
    fun balance(identifier: String): Double? = account(identifier)?.balanceKes
    fun forwarding(identifier: String): Pair<Boolean, String>? = account(identifier)?.let { it.forwardingEnabled to it.forwardingNumber }
    fun recordingEnabled(identifier: String): Boolean? = account(identifier)?.recordingEnabled
    fun fcmTokens(identifier: String): List<String> = account(identifier)?.fcmTokens.orEmpty()
    fun voicemails(identifier: String): List<Map<String, Any?>> = rows(identifier) { it.voicemails }
    fun recordings(identifier: String): List<Map<String, Any?>> = rows(identifier) { it.recordings }
    fun topups(identifier: String): List<Map<String, Any?>> = rows(identifier) { it.topups }
    val crashReports: List<Map<String, Any?>> get() = synchronized(lock) { crashes.toList() }

    @Suppress("UNCHECKED_CAST")
    private fun rows(identifier: String, pick: (Account) -> List<JsonObject>): List<Map<String, Any?>> = synchronized(lock) {
        find(norm(identifier))?.let(pick).orEmpty().map { gson.fromJson(it, Map::class.java) as Map<String, Any?> }
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val res = try {
            val rel = ex.requestURI.path.removePrefix(PREFIX).trim('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JsonObject() else JsonParser.parseString(raw).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
            val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            val req = Req(ex.requestMethod, if (rel.isEmpty()) emptyList() else rel.split('/'), query, body, token)
            synchronized(lock) { route(req) }
        } catch (e: com.google.gson.JsonParseException) {
            err(400, "Malformed JSON body")
        } catch (e: Exception) {
            err(500, "Server error: ${e.message}")
        }
        val bytes = when (val b = res.body) {
            null -> ByteArray(0)
            is ByteArray -> b
            is String -> b.toByteArray()
            else -> gson.toJson(b).toByteArray()
        }
        ex.responseHeaders.set("Content-Type", res.type)
        if (res.code == 401) ex.responseHeaders.set("WWW-Authenticate", "Bearer")
        ex.sendResponseHeaders(res.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun route(r: Req): Res = when {
        r.on("POST", "auth/lookup") -> lookup(r.body)
        r.on("POST", "auth/otp/request") -> requestOtp(r.body)
        r.on("POST", "auth/otp/verify") -> verifyOtp(r.body)
        r.on("POST", "auth/password/set") -> passwordSet(r.body)
        r.on("POST", "auth/login/password") -> loginPassword(r.body)
        r.on("POST", "auth/token/refresh") -> refreshToken(r.body)
        r.on("POST", "auth/crash-report") -> crashReport(r)
        r.on("GET", "rates") -> ok(mapOf(
            "data" to seed.getAsJsonArray("rates").filter { it.asJsonObject["active"].asBoolean },
            "default" to seed["default_rate"]))
        r.on("GET", "wallet/pesapal/checkout/{id}") -> pesapalPage(r.id, checkout = true)
        r.on("GET", "wallet/callback/pesapal") -> pesapalPage(r.query["OrderTrackingId"]?.toLongOrNull() ?: -1, checkout = false)
        else -> {
            val at = r.token?.let { access[it] }
            val a = at?.let { t -> accounts.find { it.uuid == t.uuid } }
            when {
                r.token == null -> err(401, "Missing bearer token")
                at == null || a == null -> err(401, "Unknown access token")
                at.expiresAt <= now() -> err(401, "Access token expired")
                else -> authed(r, a)
            }
        }
    }

    private fun authed(r: Req, a: Account): Res = when {
        r.on("GET", "profile") -> ok(mapOf("user" to user(a), "wallet" to wallet(a), "did" to a.did))
        r.on("DELETE", "user/account") -> {
            accounts.remove(a)
            access.values.removeIf { it.uuid == a.uuid }; refresh.values.removeIf { it == a.uuid }
            ok(mapOf("message" to "Account deleted"))
        }
        r.on("POST", "user/fcm-token") -> r.body.str("token")?.takeIf { it.isNotBlank() }?.let { t ->
            accounts.forEach { it.fcmTokens.remove(t) }
            a.fcmTokens += t
            ok(mapOf("ok" to true, "platform" to (r.body.str("platform") ?: "android"), "tokens" to a.fcmTokens.size))
        } ?: err(400, "token is required")
        r.on("DELETE", "user/fcm-token") -> r.body.str("token")?.let { t ->
            ok(mapOf("ok" to true, "removed" to a.fcmTokens.remove(t), "tokens" to a.fcmTokens.size))
        } ?: err(400, "token is required")
        r.on("GET", "user/turn-credentials") -> turn(a)
        r.on("GET", "user/packages") -> ok(mapOf("plan" to a.ratePlan, "data" to seed.getAsJsonArray("packages")
            .map { it.asJsonObject }.filter { it.str("plan") == a.ratePlan }.sortedBy { it["sort_order"].asInt }))
        r.on("GET", "user/recordings") -> ok(mapOf("total" to a.recordings.size, "recording_enabled" to a.recordingEnabled,
            "data" to newest(a.recordings, "created_at")))
        r.on("GET", "user/voicemails") -> ok(mapOf("total" to a.voicemails.size,
            "unread" to a.voicemails.count { !it["is_read"].asBoolean }, "data" to newest(a.voicemails, "created_at")))
        r.on("POST", "user/voicemails/{id}/read") -> byId(a.voicemails, r.id)?.let {
            it.addProperty("is_read", true); ok(mapOf("message" to "Voicemail marked read"))
        } ?: err(404, "Voicemail not found")
        r.on("DELETE", "user/voicemails/{id}") ->
            if (a.voicemails.removeIf { it["id"].asLong == r.id }) ok(mapOf("message" to "Voicemail deleted")) else err(404, "Voicemail not found")
        r.on("GET", "user/voicemails/{id}/audio") -> byId(a.voicemails, r.id)?.let { audio(it) } ?: err(404, "Voicemail not found")
        r.on("DELETE", "user/recordings/{id}") ->
            if (a.recordings.removeIf { it["id"].asLong == r.id }) ok(mapOf("message" to "Recording deleted")) else err(404, "Recording not found")
        r.on("GET", "user/recordings/{id}/audio") -> byId(a.recordings, r.id)?.let { audio(it) } ?: err(404, "Recording not found")
        r.on("PATCH", "user/recording-toggle") -> r.body["enabled"]?.takeIf { it.isJsonPrimitive }?.let {
            a.recordingEnabled = it.asBoolean
            ok(mapOf("ok" to true, "recording_enabled" to a.recordingEnabled))
        } ?: err(400, "enabled is required")
        r.on("GET", "user/announcements") -> {
            val list = newest(seed.getAsJsonArray("announcements").map { it.asJsonObject.deepCopy() }
                .onEach { it.addProperty("is_read", it["id"].asLong in a.readAnnouncements) }, "sent_at")
            ok(mapOf("total" to list.size, "unread" to list.count { !it["is_read"].asBoolean }, "data" to list))
        }
        r.on("POST", "user/announcements/{id}/read") ->
            if (seed.getAsJsonArray("announcements").any { it.asJsonObject["id"].asLong == r.id }) {
                a.readAnnouncements += r.id; ok(mapOf("message" to "Announcement marked read"))
            } else err(404, "Announcement not found")
        r.on("GET", "wallet") -> ok(wallet(a))
        r.on("POST", "mpesa/stkpush") -> stkPush(r.body, a)
        r.on("POST", "wallet/topup/pesapal") -> pesapal(r.body, a)
        r.on("GET", "wallet/topups") -> ok(mapOf("total" to a.topups.size, "data" to newest(a.topups, "initiated_at")))
        r.on("GET", "wallet/transactions") ->
            ok(mapOf("total" to a.transactions.size, "data" to newest(a.transactions, "created_at")))
        r.on("GET", "wallet/google/products") -> ok(seed["google_products"])
        r.on("POST", "wallet/google/purchase") -> redeem(r.body, a)
        r.on("GET", "calls/forwarding") -> ok(mapOf("enabled" to a.forwardEnabled, "number" to a.forwardNumber))
        r.on("PUT", "calls/forwarding") -> {
            val enabled = r.body["enabled"]?.takeIf { it.isJsonPrimitive }?.asBoolean
            val number = r.body.str("number")?.trim() ?: ""
            when {
                enabled == null -> err(400, "enabled and number are required")
                enabled && number.count { it.isDigit() } < 7 -> err(422, "Enter a valid number to forward calls to")
                else -> {
                    a.forwardEnabled = enabled; a.forwardNumber = number
                    ok(mapOf("enabled" to a.forwardEnabled, "number" to a.forwardNumber))
                }
            }
        }
        r.on("GET", "calls/history") -> {
            val all = newest(a.calls, "created_at")
            ok(mapOf("total" to all.size, "page" to 1, "limit" to all.size, "data" to all))
        }
        r.on("GET", "calls") -> {
            val page = (r.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val limit = (r.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
            val all = newest(a.calls, "created_at")
            ok(mapOf("total" to all.size, "page" to page, "limit" to limit,
                "data" to all.drop((page - 1) * limit).take(limit)))
        }
        else -> err(404, "No route for ${r.method} /${r.path.joinToString("/")}")
    }

    // ── Auth ─────────────────────────────────────────────────────────────────────────────────

    private fun lookup(b: JsonObject): Res {
        val id = b.str("identifier")?.takeIf { it.isNotBlank() } ?: return err(400, "identifier is required")
        val key = norm(id)
        val a = find(key)
        return ok(mapOf("exists" to (a != null), "has_password" to (a?.password != null), "identifier_type" to type(key)))
    }

    private fun requestOtp(b: JsonObject): Res {
        val id = b.str("identifier")?.takeIf { it.isNotBlank() } ?: return err(400, "identifier is required")
        val key = norm(id)
        val (channel, target) = delivery(key, find(key))
        issueOtp(key, channel, target)
        val how = if (channel == "sms") "by SMS to +$target" else "by email to $target"
        return ok(mapOf("message" to "We sent a 6-digit code $how", "channel" to channel))
    }

    private fun verifyOtp(b: JsonObject): Res {
        val id = b.str("identifier"); val code = b.str("otp")
        if (id.isNullOrBlank() || code.isNullOrBlank()) return err(400, "identifier and otp are required")
        val key = norm(id)
        if (!useOtp(key, code)) return err(400, "Invalid OTP or the code has expired")
        val existing = find(key)
        if (existing != null) {
            val passwordChecked = (pending2fa.remove(existing.uuid) ?: 0L) > now()
            if (existing.password != null && !passwordChecked)
                return err(401, "This account has a password: sign in with it (requires_password)")
            recordDevice(existing, b)
            return ok(session(existing, existing.password == null))
        }
        // A new identifier: sign up with the details the app sends.
        val first = b.str("first_name")?.trim(); val last = b.str("last_name")?.trim()
        if (first.isNullOrEmpty() || last.isNullOrEmpty()) return err(422, "first_name and last_name are required to sign up")
        val phone = b.str("phone")?.let { norm(it) } ?: key.takeIf { type(it) == "phone" }
        val email = b.str("email")?.let { norm(it) } ?: key.takeIf { type(it) == "email" }
        if (listOfNotNull(phone, email).any { find(it) != null }) return err(409, "An account already uses this phone number or email")
        val n = nextNumber++
        val a = Account(UUID.randomUUID().toString(), phone, email, first, last, b.str("id_number")?.trim(), b.str("password"),
            "satas$n", token("", 10), seed.str("sip_domain")!!, seed.getAsJsonObject("new_account").str("did_prefix") + n,
            0.0, if (phone == null || phone.startsWith("254")) "kenyan" else "diaspora")
        a.isNew = true
        recordDevice(a, b)
        accounts += a
        println("[backend stand-in] signed up ${fullName(a)} (${a.email ?: a.phone}), SIP ${a.sipUsername}, DID ${a.did}")
        return ok(session(a, a.password == null).also { a.isNew = false })
    }

    private fun passwordSet(b: JsonObject): Res {
        val id = b.str("identifier"); val code = b.str("otp"); val pw = b.str("new_password")
        if (id.isNullOrBlank() || code.isNullOrBlank() || pw == null) return err(400, "identifier, otp and new_password are required")
        val key = norm(id)
        val a = find(key) ?: return err(404, "No account found for $id")
        if (pw.length < 8 || pw.none { it.isLetter() } || pw.none { it.isDigit() })
            return err(422, "Password must be at least 8 characters and contain a letter and a digit")
        if (!useOtp(key, code)) return err(401, "Invalid or expired code")
        a.password = pw
        pending2fa.remove(a.uuid)
        return ok(session(a, false))
    }

    private fun loginPassword(b: JsonObject): Res {
        val id = b.str("identifier"); val pw = b.str("password")
        if (id.isNullOrBlank() || pw == null) return err(400, "identifier and password are required")
        val a = find(norm(id)) ?: return err(404, "No account found for $id")
        if (a.password == null) return ok(mapOf("requires_password_setup" to true,
            "error" to "No password is set on this account yet. Tap \"Forgot password?\" to set one."))
        if (a.password != pw) return err(401, "Wrong password")
        // Second factor, for every account (the app takes a password login without one as failed): a code to the
        // account's phone (Kenyan numbers) or email, keyed by that identifier.
        val key = norm(id)
        val otpKey = a.email?.takeUnless { type(key) == "email" || key.startsWith("254") } ?: key
        val (channel, target) = delivery(otpKey, a)
        issueOtp(otpKey, channel, target)
        pending2fa[a.uuid] = now() + 600_000L
        return ok(mapOf("otp_sent" to true, "expires_in" to otpTtl(), "channel" to channel, "otp_identifier" to otpKey, "requires_2fa" to true))
    }

    private fun refreshToken(b: JsonObject): Res {
        val rt = b.str("refresh_token")?.takeIf { it.isNotBlank() } ?: return err(400, "refresh_token is required")
        val a = refresh[rt]?.let { u -> accounts.find { it.uuid == u } } ?: return err(401, "Invalid refresh token")
        return ok(mapOf("access_token" to newAccess(a), "expires_in" to accessTokenTtlSeconds.toInt()))
    }

    private fun crashReport(r: Req): Res {
        val trace = r.body.str("trace")?.takeIf { it.isNotBlank() } ?: return err(422, "trace is required")
        val who = r.token?.let { access[it] }?.uuid
        @Suppress("UNCHECKED_CAST")
        crashes += (gson.fromJson(r.body, Map::class.java) as Map<String, Any?>) +
            mapOf("trace" to trace, "account_uuid" to who, "received_at" to Instant.now().toString())
        return ok(mapOf("message" to "Crash report received"))
    }

    // ── Wallet ───────────────────────────────────────────────────────────────────────────────

    private fun stkPush(b: JsonObject, a: Account): Res {
        val phone = norm(b.str("phone") ?: b.str("phone_number") ?: a.phone ?: "")
        val amount = b["amount"]?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull() ?: 0.0
        if (amount < 1) return err(422, "Enter an amount of at least KES 1")
        if (!Regex("254(7|1)\\d{8}").matches(phone)) return err(422, "M-Pesa needs a Kenyan mobile number, e.g. 254712345678")
        // The row is written as pending and nothing ever changes it, whereas a real STK push ends
        // in a result callback that settles the payment; the balance is never touched here.
        a.topups += JsonObject().apply {
            addProperty("id", nextId(a.topups)); addProperty("amount_kes", amount); addProperty("mpesa_phone", phone)
            addProperty("status", "pending"); addProperty("initiated_at", stamp())
        }
        println("[backend stand-in] M-Pesa STK push to $phone for KES $amount (never completes; nothing credited)")
        return ok(mapOf("message" to "Check your phone: enter your M-Pesa PIN to pay KES ${money(amount)}"))
    }

    private fun pesapal(b: JsonObject, a: Account): Res {
        val fx = seed["fx_usd_to_kes"].asDouble
        val pkgId = b["package_id"]?.takeIf { it.isJsonPrimitive }?.asInt
        val (amount, currency, kes) = if (pkgId != null) {
            val p = seed.getAsJsonArray("packages").map { it.asJsonObject }.find { it["id"].asInt == pkgId }
                ?: return err(404, "Unknown package $pkgId")
            Triple(p["amount_currency"].asDouble, p.str("currency")!!, p["amount_kes"].asDouble)
        } else {
            val amt = b["amount"]?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
            val cur = b.str("currency") ?: "KES"
            if (amt <= 0) return err(422, "Enter an amount or choose a package")
            Triple(amt, cur, if (cur == "USD") amt * fx else amt)
        }
        val ref = nextOrder++
        a.topups += JsonObject().apply {
            addProperty("id", nextId(a.topups)); addProperty("amount_kes", round2(kes)); addProperty("status", "pending")
            addProperty("initiated_at", stamp()); addProperty("reference", "PSP-$ref")
            addProperty("currency", currency); addProperty("amount_currency", amount)
        }
        return ok(mapOf("redirect_url" to "${baseUrl}wallet/pesapal/checkout/$ref", "callback_url" to callbackUrl(ref)))
    }

    /** The checkout page forwards to the callback page; neither takes money, so the top-up stays pending. */
    private fun pesapalPage(ref: Long, checkout: Boolean): Res {
        val t = accounts.flatMap { it.topups }.find { it.str("reference") == "PSP-$ref" }
            ?: return Res(404, "<html><body><h3>Unknown order</h3></body></html>", "text/html; charset=utf-8")
        val what = "${t.str("currency")} ${money(t["amount_currency"].asDouble)}"
        // Unlike Pesapal's hosted checkout, this page asks for no payment details. It sends the
        // browser on to the callback URL after one second, and the top-up keeps its pending
        // status.
        val html = if (checkout) "<html><head><title>Pesapal checkout (stand-in)</title>" +
            "<meta http-equiv=\"refresh\" content=\"1;url=${callbackUrl(ref)}\"></head><body><h3>Pay $what</h3>" +
            "<p>This stand-in takes no payment.</p><a href=\"${callbackUrl(ref)}\">Continue</a></body></html>"
        else "<html><head><title>Payment status</title></head><body><h3>Order PSP-$ref: ${t.str("status")}</h3>" +
            "<p>No payment was taken for $what; nothing was credited.</p></body></html>"
        return Res(200, html, "text/html; charset=utf-8")
    }

    // Holds the backend host the app's PesapalWebViewClient looks for, while staying on loopback.
    private fun callbackUrl(ref: Long) =
        "${baseUrl}wallet/callback/pesapal?OrderTrackingId=$ref&OrderMerchantReference=PSP-$ref&site=calls.provider.example"

    private fun redeem(b: JsonObject, a: Account): Res {
        val pid = b.str("product_id"); val token = b.str("purchase_token")
        if (pid.isNullOrBlank() || token.isNullOrBlank()) return err(400, "product_id and purchase_token are required")
        val product = seed.getAsJsonObject("google_products").getAsJsonArray("products").map { it.asJsonObject }
            .find { it.str("product_id") == pid } ?: return err(404, "Unknown product $pid")
        redeemed[token]?.let { owner ->
            return if (owner == a.uuid) ok(mapOf("credited_kes" to 0.0, "duplicate" to true, "balance_kes" to round2(a.balanceKes)))
            else err(403, "This purchase belongs to another account")
        }
        // Unlike Google Play's purchase check, nothing here asks Google. With
        // googlePurchasesAllowed set, any non-blank token for a listed product is credited once.
        // With it unset, every token not yet redeemed gets a 402.
        if (!googlePurchasesAllowed) return err(402, "Purchase could not be verified with Google Play")
        val credit = product["credit_kes"].asDouble
        redeemed[token] = a.uuid
        a.balanceKes = round2(a.balanceKes + credit)
        a.topups += JsonObject().apply {
            addProperty("id", nextId(a.topups)); addProperty("amount_kes", credit); addProperty("status", "completed")
            addProperty("initiated_at", stamp()); addProperty("completed_at", stamp())
        }
        a.transactions += JsonObject().apply {
            addProperty("id", nextId(a.transactions)); addProperty("type", "topup"); addProperty("amount", credit)
            addProperty("description", "Google Play top-up (${product.str("label") ?: pid})"); addProperty("reference", token)
            addProperty("created_at", stamp())
        }
        return ok(mapOf("credited_kes" to credit, "duplicate" to false, "balance_kes" to a.balanceKes))
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────────────────

    private fun session(a: Account, requiresPasswordSetup: Boolean?): Map<String, Any?> {
        val rt = token("rt_", 40)
        refresh[rt] = a.uuid
        return mapOf("access_token" to newAccess(a), "refresh_token" to rt, "expires_in" to accessTokenTtlSeconds.toInt(),
            "user" to user(a), "requires_password_setup" to requiresPasswordSetup)
    }

    private fun newAccess(a: Account): String =
        token("at_", 40).also { access[it] = Access(a.uuid, now() + accessTokenTtlSeconds * 1000) }

    private fun user(a: Account): Map<String, Any?> = mapOf(
        "uuid" to a.uuid, "phone" to a.phone, "email" to a.email, "full_name" to fullName(a), "did" to a.did,
        "sip_username" to a.sipUsername, "sip_password" to a.sipPassword, "sip_domain" to a.sipDomain,
        "wallet_balance" to round2(a.balanceKes), "rate_plan" to a.ratePlan,
        "home_rate_kes_per_min" to plan(a)["home_rate_kes_per_min"].asDouble,
        "fx_usd_to_kes" to seed["fx_usd_to_kes"].asDouble, "is_new" to a.isNew)

    /** balance_kes is always KES; balance and currency are in the plan's currency (USD for diaspora). */
    private fun wallet(a: Account): Map<String, Any?> {
        val cur = plan(a).str("currency") ?: "KES"
        val inCur = if (cur == "USD") a.balanceKes / seed["fx_usd_to_kes"].asDouble else a.balanceKes
        return mapOf("balance_kes" to round2(a.balanceKes), "balance" to round2(inCur), "currency" to cur)
    }

    /** Time-limited TURN credentials in the usual REST form: user "expiry:name", password HMAC-SHA1 of it. */
    private fun turn(a: Account): Res {
        val t = seed.getAsJsonObject("turn")
        val ttl = t["ttl_seconds"].asLong
        val expires = Instant.now().epochSecond + ttl
        val user = "$expires:${a.sipUsername}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(t.str("secret")!!.toByteArray(), "HmacSHA1")) }
        return ok(mapOf("username" to user, "password" to Base64.getEncoder().encodeToString(mac.doFinal(user.toByteArray())),
            "host" to t.str("host"), "port" to t["port"].asInt, "ttl" to ttl, "expires" to expires))
    }

    /** A short mono 8 kHz 16-bit WAV tone; its pitch follows the item's id. */
    private fun audio(item: JsonObject): Res {
        val rate = 8000; val samples = rate / 2; val hz = 300 + (item["id"].asLong % 10) * 40
        val pcm = ByteArrayOutputStream()
        for (i in 0 until samples) {
            val v = (sin(2 * PI * hz * i / rate) * 8000).roundToInt()
            pcm.write(v and 0xff); pcm.write((v shr 8) and 0xff)
        }
        val data = pcm.toByteArray()
        val out = ByteArrayOutputStream()
        fun i32(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun i16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.write("RIFF".toByteArray()); i32(36 + data.size); out.write("WAVEfmt ".toByteArray())
        i32(16); i16(1); i16(1); i32(rate); i32(rate * 2); i16(2); i16(16)
        out.write("data".toByteArray()); i32(data.size); out.write(data)
        return Res(200, out.toByteArray(), "audio/wav")
    }

    private fun issueOtp(key: String, channel: String, target: String) {
        val code = "%06d".format(rnd.nextInt(1_000_000))
        otps[key] = Otp(code, now() + otpTtl() * 1000L)
        val via = if (channel == "sms") "SMS to +$target" else "Email to $target"
        println("[backend stand-in] $via: Your Satas Call code is $code (for $key, valid ${otpTtl() / 60} min)")
    }

    /** Checks a code against the latest one for key; a match is used up. */
    private fun useOtp(key: String, code: String): Boolean {
        val o = otps[key] ?: return false
        if (o.used || o.expiresAt <= now() || o.code != code.trim()) return false
        o.used = true
        return true
    }

    /** Kenyan phones get an SMS; other phones get an email when the account has an address. */
    private fun delivery(key: String, a: Account?): Pair<String, String> = when {
        type(key) == "email" -> "email" to key
        key.startsWith("254") || a?.email == null -> "sms" to key
        else -> "email" to (a?.email ?: key)
    }

    private fun recordDevice(a: Account, b: JsonObject) {
        for (k in listOf("device_name", "sim_country_iso", "network_country_iso", "app_version", "app_build_code", "os_version",
                "device_model", "locale", "install_source", "timezone", "terms_version")) {
            b[k]?.takeUnless { it.isJsonNull }?.let { a.device[k] = it.asString }
        }
    }

    private fun find(key: String): Account? = accounts.find { it.phone == key || it.email == key }
    private fun plan(a: Account): JsonObject = seed.getAsJsonObject("plans").getAsJsonObject(a.ratePlan)
    private fun fullName(a: Account) = "${a.firstName} ${a.lastName}".trim()
    private fun byId(list: List<JsonObject>, id: Long) = list.find { it["id"].asLong == id }
    private fun newest(list: List<JsonObject>, field: String) =
        list.sortedWith(compareByDescending<JsonObject> { it.str(field) }.thenByDescending { it["id"].asLong })
    private fun nextId(list: List<JsonObject>) = (list.maxOfOrNull { it["id"].asInt } ?: 0) + 1
    private fun otpTtl() = seed["otp_ttl_seconds"].asInt
    private fun token(prefix: String, len: Int) = prefix + (1..len).map { ALPHABET[rnd.nextInt(ALPHABET.length)] }.joinToString("")
    private fun now() = System.currentTimeMillis()
    private fun stamp() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    private fun ok(body: Any?) = Res(200, body)
    private fun err(code: Int, message: String) = Res(code, mapOf("error" to message))

    private companion object {
        const val PREFIX = "/voip-api/v1/"
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"

        fun JsonObject.str(k: String): String? = get(k)?.takeUnless(JsonElement::isJsonNull)?.asString
        /** Emails lower-cased; phones to bare digits, a Kenyan local 07… number to 2547…. */
        fun norm(id: String): String {
            val t = id.trim()
            if ('@' in t) return t.lowercase()
            val d = t.filter(Char::isDigit)
            return if (d.length == 10 && d.startsWith("0")) "254" + d.substring(1) else d
        }
        fun type(key: String) = if ('@' in key) "email" else "phone"
        fun round2(v: Double) = Math.round(v * 100) / 100.0
        fun money(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else "%.2f".format(v)
    }
}
