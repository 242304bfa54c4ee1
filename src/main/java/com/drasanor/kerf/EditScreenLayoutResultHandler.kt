package com.drasanor.kerf

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

/** Stores the latest [TextLayoutResult] of the editor text. */
internal class EditScreenLayoutResultHandler(
    private val layoutResState: MutableState<TextLayoutResult?>,
) : (TextLayoutResult) -> Unit {
    override fun invoke(it: TextLayoutResult) {
        // Overwritten on every layout pass. EditScreenTextChange reads it to find the cursor rect.
        layoutResState.value = it
    }
}
