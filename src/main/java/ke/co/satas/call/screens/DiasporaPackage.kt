package ke.co.satas.call.screens

/**
 * Private to this file; badge stays null unless a package sets one.
 */
private data class DiasporaPackage(
  val id: Int,
  val usd: Int,
  val kes: Int,
  val mins: Int,
  val bonus: Int,
  val badge: String? = null,
)
