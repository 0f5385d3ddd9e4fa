package ke.co.satas.call.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand palette.
 */
object SatasColors {
    val background  = Color(0xFFF8FAFC)
    val surface     = Color.White
    val chip        = Color(0xFFE2E8F0)
    /**
     * border has the same value as chip but is kept separate, so either can change alone.
     */
    val border      = Color(0xFFE2E8F0)
    val ink         = Color(0xFF0F172A)
    val body        = Color(0xFF334155)
    val muted       = Color(0xFF64748B)
    val avatarBg    = Color(0xFFDBEAFE)
    val avatarText  = Color(0xFF1D4ED8)
    val success     = Color(0xFF4CB866)
    val danger      = Color(0xFFD9534F)
    val warning     = Color(0xFFB45309)
    val warningBg   = Color(0xFFFEF3C7)
    val dangerBg    = Color(0xFFFEE2E2)
}

/** Brand primary, the same blue as the avatar text. */
val primary: Color = SatasColors.avatarText

