package com.drasanor.kerf

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Title change handler — length-guarded and syncs the title immediately. */
internal class EditScreenTitleChanged(
    private val vm: NoteViewModel,
    private val id: Int,
    private val titleState: MutableState<String>,
    private val textValueState: MutableState<TextFieldValue>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Input longer than 50 chars is dropped whole, not truncated. The field keeps its previous
        // title and nothing is saved.
        if (it.length <= 50) {
            titleState.value = it
            // Sync title immediately
            vm.updateNote(id, it, textValueState.value.text)
        }
    }
}
