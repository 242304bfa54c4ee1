/*
 * Callable that navigates to "edit/<id>" for its captured note, so id 7 gives "edit/7".
 */
package com.drasanor.kerf

import androidx.navigation.NavController

internal class NavigateToEditAction(private val nav: NavController, private val note: Note) : () -> Unit {
    override fun invoke() {
        nav.navigate("edit/${note.id}")
    }
}
