/*
 * Wraps a line deletion as a no-argument callable that passes the note id, line index and the
 * current title and text to the view model.
 */
package com.drasanor.kerf

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Function object for delete action.
 */
class DeleteLineAction(
    private val vm: NoteViewModel,
    private val id: Int,
    private val index: Int,
    private val titleState: MutableState<String>,
    private val textValueState: MutableState<TextFieldValue>
) : () -> Unit {
    override fun invoke() {
        // Both states are read on each call, so the edited title and text are sent, not the values
        // held when this object was built.
        vm.deleteLineWithReplySync(
            id, titleState.value, textValueState.value.text, index
        )
    }
}
