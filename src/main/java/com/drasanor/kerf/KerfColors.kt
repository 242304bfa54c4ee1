package com.drasanor.kerf

import androidx.compose.ui.graphics.Color

/** The app's own colours beside the Material scheme; KerfTheme fills them from the colour resources. */
data class KerfColors(
    val appTopbar: Color,
    val noteHeaderMain: Color,
    val noteHeader: Color,
    val alertBackground: Color,
    val alertText: Color,
    val menuBackground: Color,
    val menuText: Color
)

/** The light theme's values, for readers outside KerfTheme. */
fun kerfColorsDefault() = KerfColors(
    appTopbar = Color(0xFF37474F),
    noteHeaderMain = Color(0xFFCFD8DC),
    noteHeader = Color(0xFFECEFF1),
    alertBackground = Color(0xFFFFFFFF),
    alertText = Color(0xFF212121),
    menuBackground = Color(0xFFF5F5F5),
    menuText = Color(0xFF212121)
)
