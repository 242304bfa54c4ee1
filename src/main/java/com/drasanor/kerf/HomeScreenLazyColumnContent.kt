/*
 * Returns a composable lambda that shows the notes in a full-size LazyColumn using the given
 * scroll state and bottom padding of KerfDimens.paddingLarge, with item emission handed to
 * NotesListItemsBuilder.
 */
package com.drasanor.kerf

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

/**
 * Not composable itself, so the caller must invoke the returned lambda inside composition; each
 * run builds a fresh NotesListItemsBuilder.
 */
internal fun HomeScreenLazyColumnContent(
    listState: LazyListState,
    notesList: State<List<Note>>,
    nav: NavHostController,
    kerfColors: KerfColors,
    vm: NoteViewModel
): @Composable () -> Unit = {
    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = KerfDimens.paddingLarge), content = NotesListItemsBuilder(notesList, nav, kerfColors, vm))
}
