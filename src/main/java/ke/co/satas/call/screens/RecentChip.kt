package ke.co.satas.call.screens

/** A recent-number chip. [number] is what actually dials; [name] is the
 *  resolved contact label or null. */
data class RecentChip(val number: String, val name: String?) {
    /** Chip text: the contact name when resolved, else the number. */
    val label: String get() = name ?: number
}
