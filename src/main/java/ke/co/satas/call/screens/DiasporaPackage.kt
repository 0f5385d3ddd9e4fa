package ke.co.satas.call.screens

/**
 * Badge stays null unless a package sets one.
 */
internal data class DiasporaPackage(
  val id: Int,
  val usd: Int,
  val kes: Int,
  val mins: Int,
  val bonus: Int,
  val badge: String? = null,
)
