/*
 * Emits the notes as lazy list items: each invocation reads the current list once and registers
 * one item per note.
 */
package com.drasanor.kerf

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class NotesListItemsBuilder(
    private val notesList: State<List<Note>>,
    private val nav: NavHostController,
    private val kerfColors: KerfColors,
    private val vm: NoteViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Count and all three helpers share this one snapshot, so they agree on size and indexes;
        // an empty list yields no items.
        val notes = notesList.value
        lazyListScope.items(
            count = notes.size,
            key = NoteItemKey(notes),
            contentType = ItemContentTypeAt(NoContentType, notes),
            itemContent = NoteItemContent(notes, nav, kerfColors, vm)
        )
    }
}
