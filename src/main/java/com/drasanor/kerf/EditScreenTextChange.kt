/*
 * Handles each new value from the editor text field. It stores the value as both the current and
 * the last-saved text, and persists the note through the view model only when the text itself
 * differed. Whenever the text or the cursor moved, it scrolls the cursor into view. Scrolling
 * relies on the layout kept in layoutResState, so nothing scrolls until a layout has been recorded
 * there.
 */
package com.drasanor.kerf

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Text field value-change handler. Persists the note and, when the layout is
 * available, brings the cursor into view.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class EditScreenTextChange(
    private val vm: NoteViewModel,
    private val id: Int,
    private val textValueState: MutableState<TextFieldValue>,
    private val lastSavedTextState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val layoutResState: MutableState<TextLayoutResult?>,
    private val scope: CoroutineScope,
    private val bringIntoViewRequester: BringIntoViewRequester,
) : (TextFieldValue) -> Unit {
    override fun invoke(newValue: TextFieldValue) {
        val previousText = textValueState.value.text
        val previousSelection = textValueState.value.selection
        textValueState.value = newValue
        lastSavedTextState.value = newValue.text

        val textChanged = previousText != newValue.text
        val selectionChanged = previousSelection != newValue.selection

        if (textChanged) {
            vm.updateNote(id, titleState.value, newValue.text)
        }

        // BringIntoView whenever text changed or cursor moved
        if (textChanged || selectionChanged) {
            // This layout can still describe the text before this edit, so the offset is clamped
            // to its length: appending to a 10-character text puts the cursor at 11, which is
            // clamped to 10.
            layoutResState.value?.let { res ->
                // Map cursor offset to visual rect
                val ptr = newValue.selection.start.coerceIn(0, res.layoutInput.text.length)
                val cursorRect = res.getCursorRect(ptr)
                // bringIntoView suspends, so it is launched in the scope rather than called from
                // this plain callback.
                scope.launch {
                    bringIntoViewRequester.bringIntoView(cursorRect)
                }
            }
        }
    }
}
