/*
 * Builds the overflow menu's two items, a theme toggle and a version entry. Both clicks close the
 * menu through the shared showMenu state, and the version item also sets showVersionDialog to
 * true.
 */
package com.drasanor.kerf

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class HomeMenuContent(private val setIsDarkTheme: (Boolean) -> Unit, private val isDarkTheme: Boolean, private val kerfColors: KerfColors, private val showMenu: MutableState<Boolean>, private val showVersionDialog: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.Content() {
        // Keyed on isDarkTheme so the lambda is rebuilt after each flip, because it negates the
        // value captured when it was created.
        val toggleTheme = remember(setIsDarkTheme, isDarkTheme) { { setIsDarkTheme(!isDarkTheme); showMenu.value = false } }
        DropdownMenuItem(
            text = { DarkThemeLabel(isDarkTheme, kerfColors) },
            onClick = toggleTheme
        )

        val openVersion = remember { { showMenu.value = false; showVersionDialog.value = true } }
        DropdownMenuItem(
            text = { VersionLabel(kerfColors) },
            onClick = openVersion
        )
    }
}

@Composable
fun DarkThemeLabel(isDarkTheme: Boolean, kerfColors: KerfColors) {
    // The label names the theme a click switches to, so dark mode shows "Light Theme".
    Text(if (isDarkTheme) "Light Theme" else "Dark Theme", color = kerfColors.menuText)
}

@Composable
fun VersionLabel(kerfColors: KerfColors) {
    Text("Version", color = kerfColors.menuText)
}
