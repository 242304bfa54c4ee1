/*
 * A function object, since it implements () -> Unit, so it can stand wherever a click lambda is
 * expected. Each call reads the text field's state afresh, so the clipboard gets the text on
 * screen at click time, before lastCopied is stamped for id.
 */
package com.drasanor.kerf

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

/** Copies the whole note text to the clipboard and records when. */
internal class EditScreenCopyAction(
    private val clip: ClipboardManager,
    private val vm: NoteViewModel,
    private val id: Int,
    private val textValueState: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        clip.setText(AnnotatedString(textValueState.value.text))
        vm.updateLastCopied(id)
    }
}
