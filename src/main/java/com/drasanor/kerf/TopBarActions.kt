package com.drasanor.kerf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Content of the home screen's TopAppBar actions slot: title, home action and the overflow menu.
 */
internal class TopBarActions(private val vm: NoteViewModel, private val nav: NavController, private val showMenu: MutableState<Boolean>, private val kerfColors: KerfColors, private val setIsDarkTheme: (Boolean) -> Unit, private val isDarkTheme: Boolean, private val showVersionDialog: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        val homeLabel = "kerf"
        val onPrimary = MaterialTheme.colorScheme.onPrimary
        Text(
            text = homeLabel,
            color = onPrimary,
            modifier = Modifier.padding(end = 16.dp)
        )

        // Built anew on every recomposition, unlike the remembered actions below.
        val onIconClick = IconClickAction(vm, nav)
        IconButton(onClick = onIconClick) { HomeIcon() }

        Box {
            // The open and dismiss actions both write the showMenu state that is read below as
            // expanded.
            val openMenu = remember { OpenMenuAction(showMenu) }
            IconButton(onClick = openMenu) { MoreIcon() }

            // Reading showMenu.value during composition makes this scope recompose whenever the
            // menu is opened or dismissed.
            val expanded = showMenu.value
            val dismissMenu = remember { DismissMenuAction(showMenu) }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = dismissMenu,
                modifier = Modifier.background(kerfColors.menuBackground)
            ) {
                // Menu items receive the same showMenu, so choosing an item also closes this menu.
                with(HomeMenuContent(setIsDarkTheme, isDarkTheme, kerfColors, showMenu, showVersionDialog)) { Content() }
            }
        }
    }
}

/** Adds a note ("1. ") and opens it in the editor. */
internal class IconClickAction(private val vm: NoteViewModel, private val nav: NavController) : () -> Unit {
    override fun invoke() {
        vm.addNote { id -> nav.navigate("edit/$id") }
    }
}

internal class OpenMenuAction(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenu.value = true
    }
}

internal class DismissMenuAction(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}

@Composable
fun HomeIcon() {
    Icon(Icons.Default.Add, "New note", tint = MaterialTheme.colorScheme.onPrimary)
}

@Composable
fun MoreIcon() {
    Icon(Icons.Default.MoreVert, "More options", tint = MaterialTheme.colorScheme.onPrimary)
}
