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

/** The light theme's values (res/values/colors.xml), for readers outside KerfTheme. */
fun kerfColorsDefault() = KerfColors(
    appTopbar = Color(0xFFD6E4F0),
    noteHeaderMain = Color(0xFFC5D5E4),
    noteHeader = Color(0xFFE8EEF3),
    alertBackground = Color(0xFFFFF3E0),
    alertText = Color(0xFF3E2723),
    menuBackground = Color(0xFFEDE7F6),
    menuText = Color(0xFF1E1A2B)
)
