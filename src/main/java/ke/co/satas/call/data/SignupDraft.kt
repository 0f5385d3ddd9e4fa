package ke.co.satas.call.data

/**
 * In-memory container for signup data carried across the signup screens.
 */
object SignupDraft {
    /**
     * Values live only in process memory and are lost if the process dies.
     */
    var firstName   = ""
    var lastName    = ""
    var idNumber    = ""
    var email       = ""
    var phone       = ""
    var password    = ""
    var rememberMe  = true

    /**
     * Restores the declared defaults; rememberMe goes back to true.
     */
    fun clear() {
        firstName = ""; lastName = ""; idNumber = ""
        email = ""; phone = ""; password = ""; rememberMe = true
    }
}
