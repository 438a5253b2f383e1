package ge.devtool.app.ui

import androidx.compose.ui.text.font.FontFamily

object AppFonts {
    /** The machine's monospace family. */
    val mono: FontFamily = FontFamily.Monospace
}
