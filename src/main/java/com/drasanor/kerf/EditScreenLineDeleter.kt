package com.drasanor.kerf

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Deletes a single line and keeps the reply-anchor thread in sync. */
internal class EditScreenLineDeleter(
    private val vm: NoteViewModel,
    private val id: Int,
    private val titleState: MutableState<String>,
    private val textValueState: MutableState<TextFieldValue>,
) : (Int) -> Unit {
    override fun invoke(lineIdx: Int) {
        // Title and text are read at call time, so deletion works from the editor's current
        // contents. lineIdx is forwarded as given.
        vm.deleteLineWithReplySync(id, titleState.value, textValueState.value.text, lineIdx)
    }
}
