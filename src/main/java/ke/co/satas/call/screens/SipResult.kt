package ke.co.satas.call.screens

/**
 * Pairs a code with its label and ok flag; built by RecentsTab's cdrSip.
 */
internal data class SipResult(val code: String, val label: String, val ok: Boolean)
