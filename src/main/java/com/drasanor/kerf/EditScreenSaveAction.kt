/*
 * A function object implementing () -> Unit, usable as a click callback. Each call reads the title
 * and text states afresh, hands them to vm.updateNote for the stored row, and passes the same two
 * values to KerfUtils.exportNoteAsKerfFile.
 */
package com.drasanor.kerf

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Saves the note, then sends it as a .kerf file. */
internal class EditScreenSaveAction(
    private val context: Context,
    private val vm: NoteViewModel,
    private val id: Int,
    private val titleState: MutableState<String>,
    private val textValueState: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        vm.updateNote(id, titleState.value, textValueState.value.text)
        KerfUtils.exportNoteAsKerfFile(context, titleState.value, textValueState.value.text)
    }
}
