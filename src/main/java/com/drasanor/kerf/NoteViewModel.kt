package com.drasanor.kerf

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = AppDb.getDatabase(application).dao()
    val allNotes = dao.getAll().asLiveData()

    // on-demand observer of a single note by id
    fun observeNote(id: Int): LiveData<Note?> = dao.getByIdFlow(id).asLiveData()

    fun addNote(onDone: (id: Int) -> Unit) {
        viewModelScope.launch {
            // appendContent treats this "1. " starter as empty and replaces it.
            val id = dao.insert(Note(title = "", content = "1. "))
            onDone(id.toInt())
        }
    }

    fun updateNote(id: Int, title: String, content: String) {
        viewModelScope.launch {
            dao.getById(id)?.let { note ->
                if (note.title != title || note.content != content) {
                    dao.update(note.copy(title = title, content = content))
                }
            }
        }
    }

    fun updateLastShared(id: Int) {
        viewModelScope.launch {
            dao.getById(id)?.let { note ->
                dao.update(note.copy(lastShared = System.currentTimeMillis()))
            }
        }
    }

    fun clearNoteAndSharedDate(id: Int) {
        viewModelScope.launch {
            dao.getById(id)?.let { note ->
                dao.update(note.copy(content = "1. ", lastShared = null))
            }
        }
    }

    fun deleteNote(id: Int) {
        viewModelScope.launch {
            dao.deleteById(id)
        }
    }

    fun appendContent(id: Int, text: String) {
        viewModelScope.launch {
            val note = dao.getById(id) ?: return@launch

            // Parse existing lines to find the last used number.
            // Handles "1. item", "  2. item" (trimmed), etc.
            var lastNumber = 0
            val lines = note.content.lines()
            // After trim, a bare "1." has no whitespace after the dot, so it never matches and an
            // empty note leaves lastNumber at 0.
            val numberRegex = Regex("""^(\d+)\.\s.*""")

            for (line in lines) {
                val match = numberRegex.find(line.trim())
                if (match != null) {
                    // A digit run too long for Int yields 0 here, so it never raises the count.
                    val num = match.groupValues[1].toIntOrNull() ?: 0
                    if (num > lastNumber) {
                        lastNumber = num
                    }
                }
            }

            // Example: lines "1. a" and "  3. b" give lastNumber 3, so "4. text" is appended.
            val nextNum = lastNumber + 1

            // If the note is effectively empty (just "1."), replace it.
            // Otherwise append to the end.
            val newContent = if (note.content.trim() == "1.") {
                // Ensure space after dot: "1. item"
                "1. $text"
            } else {
                "${note.content.trimEnd()}\n$nextNum. $text"
            }

            dao.update(note.copy(content = newContent))
        }
    }
}
