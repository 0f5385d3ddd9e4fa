/*
 * Pairs a contact name with a phone number string.
 */
package ke.co.satas.call.screens

data class DeviceContact(val name: String, val number: String)
