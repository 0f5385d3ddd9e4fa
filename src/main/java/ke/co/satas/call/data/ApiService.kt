/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Each suspend function returns a
 * Response wrapper, so callers check the status code and error body themselves instead of getting
 * an exception on a non-2xx reply. Paths are relative and resolve against the base URL set on the
 * Retrofit builder. Sign-in goes through the lookup, OTP, password or Firebase calls, several of
 * which yield an AuthResponse. The rest cover profile, push tokens, recordings, voicemails,
 * announcements, wallet payments, rates and calls.
 */
package ke.co.satas.call.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // Auth
    @POST("auth/lookup")
    suspend fun lookup(@Body body: LookupBody): Response<LookupResponse>

    /**
     * Only returns a message; the tokens arrive later, in the AuthResponse from verifyOtp.
     */
    @POST("auth/otp/request")
    suspend fun requestOtp(@Body body: OtpRequestBody): Response<MessageResponse>

    @POST("auth/otp/verify")
    suspend fun verifyOtp(@Body body: OtpVerifyBody): Response<AuthResponse>

    @POST("auth/password/set")
    suspend fun passwordSet(@Body body: PasswordSetBody): Response<AuthResponse>

    @POST("auth/login/password")
    suspend fun loginPassword(@Body body: LoginPasswordBody): Response<LoginPasswordResponse>

    /**
     * Exchanges a refresh token for new credentials and returns its own response type rather than
     * AuthResponse.
     */
    @POST("auth/token/refresh")
    suspend fun refreshToken(@Body body: RefreshTokenRequest): Response<RefreshTokenResponse>

    // Profile
    @GET("profile")
    suspend fun getProfile(): Response<ProfileResponse>

    @DELETE("user/account")
    suspend fun deleteAccount(): Response<MessageResponse>

    // User
    @POST("user/fcm-token")
    suspend fun registerFcmToken(@Body body: FcmTokenRequest): Response<Map<String, Any>>

    // Retrofit only allows a body on DELETE when declared through @HTTP
    @HTTP(method = "DELETE", path = "user/fcm-token", hasBody = true)
    suspend fun unregisterFcmToken(@Body body: FcmTokenRequest): Response<Map<String, Any>>

    @GET("user/turn-credentials")
    suspend fun getTurnCredentials(): Response<TurnCredentials>

    @GET("user/packages")
    suspend fun getPackages(): Response<PackagesResponse>

    @GET("user/recordings")
    suspend fun getRecordings(): Response<RecordingsListResponse>

    @GET("user/voicemails")
    suspend fun getVoicemails(): Response<VoicemailsListResponse>

    /**
     * The Long id is substituted into the path, so id 42 posts to user/voicemails/42/read.
     */
    @POST("user/voicemails/{id}/read")
    suspend fun markVoicemailRead(@Path("id") id: Long): Response<MessageResponse>

    @DELETE("user/voicemails/{id}")
    suspend fun deleteVoicemail(@Path("id") id: Long): Response<MessageResponse>

    @DELETE("user/recordings/{id}")
    suspend fun deleteRecording(@Path("id") id: Long): Response<MessageResponse>

    /**
     * PATCH sends only the fields in RecordingToggleBody, and the reply reports the resulting
     * recording setting.
     */
    @PATCH("user/recording-toggle")
    suspend fun toggleRecording(@Body body: RecordingToggleBody): Response<RecordingToggleResponse>

    @GET("user/announcements")
    suspend fun getAnnouncements(): Response<AnnouncementsListResponse>

    @POST("user/announcements/{id}/read")
    suspend fun markAnnouncementRead(@Path("id") id: Long): Response<MessageResponse>

    // Wallet
    @GET("wallet")
    suspend fun getBalance(): Response<BalanceResponse>

    @POST("mpesa/stkpush")
    suspend fun initiateStkPush(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<MessageResponse>

    @POST("wallet/topup/pesapal")
    suspend fun initiatePesapalTopUp(@Body body: PesapalTopUpRequest): Response<PesapalTopUpResponse>

    @GET("wallet/topups")
    suspend fun getTopUpHistory(): Response<TopUpHistoryResponse>

    @GET("wallet/transactions")
    suspend fun getTransactions(): Response<TransactionHistoryResponse>

    @GET("wallet/google/products")
    suspend fun getGoogleProducts(): Response<GoogleProductsResponse>

    /**
     * Sends a purchase made through Google billing to the backend so the wallet can be credited.
     */
    @POST("wallet/google/purchase")
    suspend fun redeemGooglePurchase(@Body body: GooglePurchaseRequest): Response<GooglePurchaseResponse>

    // Rates
    @GET("rates")
    suspend fun getRates(): Response<RatesResponse>

    // Calls
    @GET("calls/forwarding")
    suspend fun getCallForwarding(): Response<CallForwardingResponse>

    @PUT("calls/forwarding")
    suspend fun setCallForwarding(@Body body: CallForwardingRequest): Response<CallForwardingResponse>

    /**
     * Takes no paging parameters, unlike getCalls below, though both return CallsResponse.
     */
    @GET("calls/history")
    suspend fun getCallHistory(): Response<CallsResponse>

    /**
     * The defaults apply only to Kotlin callers, so getCalls() requests calls?page=1&limit=50.
     */
    @GET("calls")
    suspend fun getCalls(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
    ): Response<CallsResponse>

    // Firebase
    @POST("auth/firebase")
    suspend fun loginWithFirebase(@Body body: FirebaseAuthRequest): Response<AuthResponse>

    // Crash reports
    @POST("auth/crash-report")
    suspend fun postCrashReport(@Body body: CrashReportRequest): Response<MessageResponse>
}
