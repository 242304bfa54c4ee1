/*
 * A () -> Unit click callback whose branch is fixed at construction by isReplyMode. Reply mode
 * hands the title and the stored note's replies JSON, which may be null, to
 * KerfUtils.shareReplies; otherwise the editor text goes to shareNote. vm.updateLastShared runs
 * after either branch.
 */
package com.drasanor.kerf

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

/** Shares the note as text, or in reply mode its replies, and records when. */
internal class EditScreenShareAction(
    private val context: Context,
    private val vm: NoteViewModel,
    private val id: Int,
    private val textValueState: MutableState<TextFieldValue>,
    private val titleState: MutableState<String>,
    private val isReplyMode: Boolean,
    private val dbNoteState: State<Note?>,
) : () -> Unit {
    override fun invoke() {
        if (isReplyMode) {
            KerfUtils.shareReplies(context, titleState.value, dbNoteState.value?.replies)
        } else {
            shareNote(context, textValueState.value.text)
        }
        vm.updateLastShared(id)
    }
}
