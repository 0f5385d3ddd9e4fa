package ke.co.satas.call.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand palette.
 */
object SatasColors {
    val Background  = Color(0xFFF8FAFC)
    val Surface     = Color.White
    val Chip        = Color(0xFFE2E8F0)
    /**
     * Border has the same value as Chip but is kept separate, so either can change alone.
     */
    val Border      = Color(0xFFE2E8F0)
    val Ink         = Color(0xFF0F172A)
    val Body        = Color(0xFF334155)
    val Muted       = Color(0xFF64748B)
    val AvatarBg    = Color(0xFFDBEAFE)
    val AvatarText  = Color(0xFF1D4ED8)
    val Success     = Color(0xFF4CB866)
    val Danger      = Color(0xFFD9534F)
    val Warning     = Color(0xFFB45309)
    val WarningBg   = Color(0xFFFEF3C7)
    val DangerBg    = Color(0xFFFEE2E2)
}
