package com.drasanor.kerf

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/** How a thread reply hangs on its parent; the name starts the reply's threadId. */
enum class LineAction { BEFORE }

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = AppDb.getDatabase(application).dao()
    val allNotes = dao.getAll().asLiveData()

    // on-demand observer of a single note by id
    fun observeNote(id: Int): LiveData<Note?> = dao.getByIdFlow(id).asLiveData()

    // Ids of notes for MainActivity to open: a jump target or an imported list.
    val notesToOpen = Channel<Int>(Channel.UNLIMITED)

    fun addNote(title: String = "", content: String = KerfUtils.DEFAULT_PREFIX, replies: String? = null, onDone: (id: Int) -> Unit) {
        viewModelScope.launch {
            // appendContent treats this "1. " starter as empty and replaces it.
            val id = dao.insert(Note(title = title, content = content, replies = replies))
            onDone(id.toInt())
        }
    }

    fun updateNote(id: Int, title: String, content: String) {
        viewModelScope.launch {
            dao.getById(id)?.let { note ->
                if (note.title != title || note.content != content) {
                    dao.update(note.copy(title = title, content = content, updatedAt = System.currentTimeMillis()))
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

    fun updateLastCopied(id: Int) {
        viewModelScope.launch {
            dao.getById(id)?.let { note ->
                dao.update(note.copy(lastCopied = System.currentTimeMillis()))
            }
        }
    }

    fun togglePin(note: Note) {
        viewModelScope.launch {
            dao.getById(note.id)?.let { dao.update(it.copy(isPinned = !it.isPinned)) }
        }
    }

    // Replies are kept as JSON keyed by item number; a line without a number has no reply.
    fun updateReply(id: Int, itemNum: Int?, text: String) {
        if (itemNum == null) return
        viewModelScope.launch {
            dao.getById(id)?.let { note ->
                val replies = JSONObject(note.replies ?: "{}").put(itemNum.toString(), text)
                dao.update(note.copy(replies = replies.toString()))
            }
        }
    }

    /**
     * Deletes line [index] and renumbers the items. The deleted item's reply goes, and the replies
     * of later items move down one number with their "N. " prefix.
     */
    fun deleteLineWithReplySync(id: Int, title: String, text: String, index: Int) {
        val deletedNum = text.lines().getOrNull(index)
            ?.let { KerfUtils.itemRegex.find(it.trim())?.groupValues?.get(1)?.toIntOrNull() }
        val content = KerfUtils.deleteAndReindex(text, index)
        viewModelScope.launch {
            val note = dao.getById(id) ?: return@launch
            val replies = note.replies?.let { raw ->
                if (deletedNum == null) return@let raw
                val old = JSONObject(raw)
                val moved = JSONObject()
                old.keys().forEach { key ->
                    val num = key.toInt()
                    val reply = old.getString(key)
                    if (num < deletedNum) moved.put(key, reply)
                    if (num > deletedNum) moved.put("${num - 1}", if (reply.startsWith("$num. ")) "${num - 1}. " + reply.removePrefix("$num. ") else reply)
                }
                moved.toString()
            }
            dao.update(note.copy(title = title, content = content, replies = replies, updatedAt = System.currentTimeMillis()))
        }
    }

    /** Hangs note [replyId] on note [parentId] at [offset]; a [span] of 0 anchors the whole line. */
    fun addReply(parentId: Int, offset: Int, span: Int, replyId: Int, action: LineAction) {
        viewModelScope.launch {
            dao.getById(replyId)?.let { reply ->
                dao.update(reply.copy(threadId = "${action.name.lowercase()}:$parentId:$offset:$span"))
            }
        }
    }

    /**
     * Gives each note anchored in note [id] at a range touching [start, end] the anchored text as
     * syncedReferenceContent: always when [force], else only where it already has one.
     */
    fun checkForReferenceSync(id: Int, start: Int, end: Int, force: Boolean) {
        viewModelScope.launch {
            val text = dao.getById(id)?.content ?: return@launch
            for (note in dao.getAll().first()) {
                val anchor = note.threadId?.split(":")?.takeIf { it.size == 4 && it[1] == id.toString() } ?: continue
                if (!force && note.syncedReferenceContent == null) continue
                val offset = anchor[2].toInt().coerceIn(0, text.length)
                val span = anchor[3].toInt()
                val from = if (span == 0) text.lastIndexOf('\n', offset - 1) + 1 else offset
                val to = if (span == 0) text.indexOf('\n', offset).let { if (it < 0) text.length else it }
                else (offset + span).coerceAtMost(text.length)
                if (from <= end && to >= start) dao.update(note.copy(syncedReferenceContent = text.substring(from, to)))
            }
        }
    }

    /**
     * Opens the note that [targetTitle] names: "prefix (reply)" is the unthreaded note whose title
     * starts with prefix; "hex (branch)" and a six-digit hex code name a note by its id in hex.
     */
    fun jumpToReference(targetTitle: String, onBack: () -> Unit) {
        viewModelScope.launch {
            val notes = dao.getAll().first()
            val target = when {
                targetTitle.endsWith(" (reply)") -> targetTitle.removeSuffix(" (reply)")
                    .let { prefix -> notes.firstOrNull { it.threadId == null && it.title.startsWith(prefix) } }
                targetTitle.endsWith(" (branch)") -> targetTitle.removeSuffix(" (branch)").lowercase()
                    .let { code -> notes.firstOrNull { "%06x".format(it.id).startsWith(code) } }
                else -> Regex("[a-fA-F0-9]{6}").find(targetTitle)?.value?.lowercase()
                    ?.let { code -> notes.firstOrNull { "%06x".format(it.id) == code } }
            } ?: return@launch
            onBack()
            notesToOpen.send(target.id)
        }
    }

    fun clearNoteAndSharedDate(id: Int) {
        viewModelScope.launch {
            dao.getById(id)?.let { note ->
                dao.update(note.copy(content = KerfUtils.DEFAULT_PREFIX, lastShared = null))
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
