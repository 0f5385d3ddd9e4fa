package ke.co.satas.call.data

// ─── Auth request bodies ─────────────────────────────────────────

data class OtpRequestBody(
    val identifier: String,
    val type: String,
    val phone: String? = null,
)
