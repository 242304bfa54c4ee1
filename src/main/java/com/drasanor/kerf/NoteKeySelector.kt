package com.drasanor.kerf

/** Key selector for the note list items. */
internal val NoteKeySelector = Note::id
