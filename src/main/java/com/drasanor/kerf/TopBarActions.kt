/*
 * Fills the home top bar's action row with a title, a new-note button and an overflow button whose
 * DropdownMenu holds HomeMenuContent's items. Menu visibility lives in the shared showMenu state:
 * OpenMenuAction sets it true, while DismissMenuAction and each menu item set it false. Click
 * handlers are small classes implementing () -> Unit, so they can be passed straight to onClick.
 */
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
import androidx.navigation.NavController

/**
 * Content of the home screen's TopAppBar actions slot: title, home action and the overflow menu.
 */
internal class TopBarActions(private val vm: NoteViewModel, private val nav: NavController, private val showMenu: MutableState<Boolean>, private val kerfColors: KerfColors, private val setIsDarkTheme: (Boolean) -> Unit, private val isDarkTheme: Boolean, private val showVersionDialog: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = "kerf",
            color = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.padding(end = KerfDimens.paddingLarge)
        )

        IconButton(onClick = IconClickAction(vm, nav)) { HomeIcon() }

        // The Box lets the DropdownMenu position itself relative to the overflow button.
        Box {
            // remember keeps one handler instance across recompositions.
            val openMenu = remember { OpenMenuAction(showMenu) }
            IconButton(onClick = openMenu) { MoreIcon() }

            val dismissMenu = remember { DismissMenuAction(showMenu) }
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = dismissMenu,
                modifier = Modifier.background(kerfColors.menuBackground)
            ) {
                // with supplies the HomeMenuContent receiver and the menu lambda supplies
                // ColumnScope, and the Content extension needs both.
                with(HomeMenuContent(setIsDarkTheme, isDarkTheme, kerfColors, showMenu, showVersionDialog)) { Content() }
            }
        }
    }
}

/** Adds a note ("1. ") and opens it in the editor. */
internal class IconClickAction(private val vm: NoteViewModel, private val nav: NavController) : () -> Unit {
    override fun invoke() {
        // addNote hands the new id to the callback, which opens the route "edit/<id>".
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
    // The string is the icon's accessibility content description, not visible text.
    Icon(Icons.Default.Add, "New note", tint = MaterialTheme.colorScheme.onPrimary)
}

@Composable
fun MoreIcon() {
    Icon(Icons.Default.MoreVert, "More options", tint = MaterialTheme.colorScheme.onPrimary)
}
