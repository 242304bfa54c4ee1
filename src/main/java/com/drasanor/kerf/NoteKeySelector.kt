package com.drasanor.kerf

/** Key selector for the note list items. */
internal val NoteKeySelector = Note::id

/** Keys the list's items by note id. */
internal fun NoteItemKey(notes: List<Note>) = ItemKeyAt({ NoteKeySelector(it as Note) }, notes)
