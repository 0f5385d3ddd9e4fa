/*
 * Single-flag body setting whether recording is enabled.
 */
package ke.co.satas.call.data

data class RecordingToggleBody(val enabled: Boolean)
