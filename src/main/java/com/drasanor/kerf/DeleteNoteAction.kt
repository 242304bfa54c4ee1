/*
 * Callable object that deletes its captured note through the view model by id.
 */
package com.drasanor.kerf

internal class DeleteNoteAction(private val vm: NoteViewModel, private val note: Note) : () -> Unit {
    override fun invoke() {
        vm.deleteNote(note.id)
    }
}
