/*
 * Draws one keypad button face with the key label centred and, when showLetters is true and
 * KEYPAD_LETTERS has a non-empty entry for the key, that letter group beneath it.
 */
package ke.co.satas.call.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun DialKeyContent(key: String, keyFont: TextUnit, showLetters: Boolean) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The * and # keys are tinted primary at 75% opacity so they stand apart from the digit
        // keys.
        val color = if (key == "*" || key == "#") MaterialTheme.colorScheme.primary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onSurface
        Text(text = key, fontSize = keyFont, fontWeight = FontWeight.Normal, color = color)
        val letters = KEYPAD_LETTERS[key]
        // A key missing from KEYPAD_LETTERS, or mapped to an empty string, draws only its label
        // even when showLetters is true.
        if (showLetters && letters != null && letters.isNotEmpty()) {
            // The 0 key's letters are bold and primary, while every other key's letters are medium
            // weight and outline-coloured.
            val weight = if (key == "0") FontWeight.Bold else FontWeight.Medium
            val lettersColor = if (key == "0") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
            Text(text = letters, fontSize = 11.sp, letterSpacing = 2.sp, fontWeight = weight, color = lettersColor)
        }
    }
}
