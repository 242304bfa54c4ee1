/*
 * Calls NoteViewModel against the test database and polls the rows, since its writes finish on
 * other threads. It covers appending, line deletion with replies following their items, reply
 * keys, pinning, linked notes with anchor sync and the jump back, and clearing.
 */
package com.drasanor.kerf

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NoteViewModelTest : KerfTest() {
    /**
     * Lazy, so the view model is built inside the test, after KerfTest has reset the database.
     */
    private val vm by lazy { NoteViewModel(app) }

    @Test
    fun appendContentReplacesStarterOrNumbersAfterHighest() {
        val starter = insert(Note(title = "", content = "1. "))
        val list = insert(Note(title = "", content = "1. a\n  3. b\n\n"))
        // A note holding only the starter 1. takes the text as item 1.
        vm.appendContent(starter, "milk")
        vm.appendContent(list, "c")
        waitFor({ note(starter)!!.content }) { it == "1. milk" }
        // The highest number, 3, gives 4. c, and the trailing blank lines are dropped.
        waitFor({ note(list)!!.content }) { it == "1. a\n  3. b\n4. c" }
    }

    @Test
    fun deleteLineRenumbersAndMovesReplies() {
        val id = insert(Note(title = "t", content = "", replies = """{"1":"1. x","2":"2. y","3":"3. z"}"""))
        // Line index 2 is 2. b; it goes with the blank line after it, and the new title is written
        // too.
        vm.deleteLineWithReplySync(id, "new title", "1. a\n\n2. b\n\n3. c", 2)
        val note = waitFor({ note(id)!! }) { it.title == "new title" }
        // 3. c is renumbered to 2. c.
        assertEquals("1. a\n\n2. c", note.content)
        val replies = JSONObject(note.replies!!)
        assertEquals("1. x", replies.getString("1"))
        // The reply for the deleted item 2 is dropped and item 3's reply moves to key 2,
        // renumbered to 2. z.
        assertEquals("2. z", replies.getString("2"))
        assertEquals(2, replies.length())
    }

    @Test
    fun updateReplyKeysByItemNumberAndSkipsUnnumberedLines() {
        val id = insert(Note(title = "", content = "1. a", replies = "{}"))
        // A null item number stores nothing.
        vm.updateReply(id, null, "ignored")
        vm.updateReply(id, 2, "2. yes")
        val replies = waitFor({ note(id)!!.replies }) { it != "{}" }
        // Key 2 is stored even though the body has only one item.
        assertEquals("""{"2":"2. yes"}""", replies)
    }

    @Test
    fun togglePinPutsNoteFirst() {
        val first = insert(Note(title = "a", content = ""))
        // createdAt 0 keeps second last until it is pinned.
        val second = insert(Note(title = "b", content = "", createdAt = 0))
        vm.togglePin(note(second)!!)
        waitFor({ notes().map { it.id } }) { it == listOf(second, first) }
        vm.togglePin(note(second)!!)
        // A second toggle unpins it and restores the time order.
        waitFor({ notes().map { it.id } }) { it == listOf(first, second) }
    }

    @Test
    fun blankNoteSyncsToAnchorAndJumpsBack() {
        val parent = insert(Note(title = "Shopping list", content = "1. milk\n2. eggs"))
        // addNote hands the new id to the callback, which links it to parent as a reply placed
        // BEFORE.
        vm.addNote("Shoppin", "") { vm.addReply(parent, 15, 0, it, LineAction.BEFORE) }
        val reply = waitFor({ notes().firstOrNull { it.threadId != null } })
        // The threadId joins before, the parent id, 15 and 0 with colons.
        assertEquals("before:$parent:15:0", reply.threadId)

        // An anchor outside the range is left alone, and without force nothing is synced yet.
        vm.checkForReferenceSync(parent, 0, 2, true)
        vm.checkForReferenceSync(parent, 9, 9, false)
        // Settling gives any sync time to land, so the null below means nothing was written.
        settle()
        assertNull(note(reply.id)!!.syncedReferenceContent)
        vm.checkForReferenceSync(parent, 9, 9, true)
        // With force, the range 9..9 picks up the anchor and stores the parent's second line.
        assertEquals("2. eggs", waitFor({ note(reply.id)!!.syncedReferenceContent }))

        var closed = false
        vm.jumpToReference("Shoppin (reply)") { closed = true }
        // The parent's id arrives on notesToOpen; tryReceive gives null while the channel is
        // empty, so the poll repeats.
        assertEquals(parent, waitFor({ vm.notesToOpen.tryReceive().getOrNull() }))
        // The close callback ran as well.
        assertEquals(true, closed)
    }

    @Test
    fun clearNoteAndSharedDateResetsContent() {
        val id = insert(Note(title = "t", content = "1. a\n2. b", lastShared = 5L))
        vm.clearNoteAndSharedDate(id)
        // Clearing leaves the starter 1. and a space as the body.
        val note = waitFor({ note(id)!! }) { it.content == "1. " }
        // The shared date is removed along with the content.
        assertNull(note.lastShared)
    }
}
