package com.drasanor.kerf

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class NotesListItemsBuilder(
    private val notesList: State<List<Note>>,
    private val nav: NavHostController,
    private val kerfColors: KerfColors,
    private val vm: NoteViewModel
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScopeIn: LazyListScope) {
        // Read the list once so count, keys and item content all come from the same list; separate
        // reads could mismatch indices.
        val notes = notesList.value
        lazyListScopeIn.items(
            count = notes.size,
            key = NoteItemKey(notes),
            contentType = { null },
            itemContent = NoteItemContent(notes, nav, kerfColors, vm)
        )
    }
}
