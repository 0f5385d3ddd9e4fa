package ke.co.satas.call.screens

/**
 * Visible only inside this file; pairs a code with its label and ok flag.
 */
private data class SipResult(val code: String, val label: String, val ok: Boolean)
