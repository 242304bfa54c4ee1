/*
 * Runs the edit screen inside MainActivity under Robolectric and checks each visible effect
 * against the test's own database through KerfTest's blocking helpers. Each test inserts a note
 * and opens its card by title, then acts through text replacement, content descriptions and the
 * More options menu; activities the app starts are read back from Robolectric's shadows, unwrapped
 * from the chooser where there is one. One helper parks the screen's main-thread disk work so that
 * an outside write lands first, which shows that typed text outlasts a late row.
 */
package com.drasanor.kerf

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(AndroidJUnit4::class)
class EditScreenTest : KerfTest() {
    /**
     * Order 1 runs after KerfTest's order-0 reset, so the activity's first query sees the cleared
     * database.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Inserts first so the home list has a card to tap, and returns the row id for later reads.
     */
    private fun open(note: Note): Int = insert(note).also { open(note.title) }

    private fun open(title: String) {
        // Each wait allows up to 5 seconds; the card appears only after the inserted row reaches
        // the list through the observed query.
        rule.waitUntil(5000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(title).performClick()
        // The Back icon signals that the edit screen is up and its fields can be found.
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun menu(item: String) {
        // The item must be shown by the menu's first opening, and its label is matched exactly.
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /** The Intent that the last action started; Robolectric records it on the activity or, run alone, on the app. */
    private fun started(): Intent {
        // Draining the main looper first lets a start that was posted, rather than made at once,
        // be recorded.
        settle()
        // The !! fails the test when neither shadow recorded a start.
        return (shadowOf(rule.activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity)!!
    }

    /** The Intent inside the chooser that the last action started. */
    private fun chosen(): Intent {
        val chooser = started()
        // Share and save wrap their request in a chooser, so the real Intent sits in the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun typedTitleAndItemsAreSavedAndCounted() {
        val id = open(Note(title = "List", content = "1. "))
        // In this screen's node order the body field comes first and the title field second; the
        // indices below rely on that.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[1].performTextReplacement("Groceries")
        fields[0].performTextReplacement("1. milk\n2. eggs")
        // Saves are written after a pause in typing, so the row is polled until both fields match.
        waitFor({ note(id)!! }) { it.title == "Groceries" && it.content == "1. milk\n2. eggs" }
        // The counter shows numbered items over characters: 1. milk, a newline and 2. eggs are 7 +
        // 1 + 7 = 15 characters holding 2 items.
        rule.onNodeWithText("2 / 15").assertExists()
        fields[1].performTextReplacement("x".repeat(51))
        // The title field keeps Groceries rather than taking a 51-character replacement.
        rule.onNodeWithText("Groceries").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        // The New note icon shows that Back returned to the home screen.
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("New note").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Types [text] into [field] while the saves that the screen starts wait, as on slow storage;
     * meanwhile an earlier save, [late], lands from outside, and [label] shows that it has arrived.
     * The typed text must still stand; then the waiting saves go through in order.
     */
    private fun typeWhileEarlierSaveLands(id: Int, field: SemanticsNodeInteraction, text: String, label: String, late: (Note) -> Note) {
        // Runnables handed to the disk executor from the main thread; they run only in the finally
        // block.
        val held = mutableListOf<Runnable>()
        // A real executor for all other work, so the outside write and main-thread posts still go
        // through.
        val disk = DefaultTaskExecutor()
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            // A save started by the screen on the main thread reaches the disk executor from there
            // and is parked; the outside write, made on its own thread, runs at once.
            override fun executeOnDiskIO(runnable: Runnable) = if (isMainThread) held.plusAssign(runnable) else disk.executeOnDiskIO(runnable)
            // Main-thread posts, such as LiveData updates, are not held, so the late row can still
            // reach the screen.
            override fun postToMainThread(runnable: Runnable) = disk.postToMainThread(runnable)
            override fun isMainThread() = disk.isMainThread
        })
        try {
            // Typing starts a save, which parks in held.
            field.performTextReplacement(text)
            // late receives the current row and its result is written from a separate thread,
            // whose disk work is not parked; join waits until the write is done.
            thread { runBlocking { dao.update(late(dao.getById(id)!!)) } }.join()
            // The label appears only after the late row has travelled through the observed note to
            // the screen.
            rule.waitUntil(5000) { rule.onAllNodesWithText(label, substring = true).fetchSemanticsNodes().isNotEmpty() }
            // The typed text must still fill a field after that row arrived.
            rule.onNode(hasSetTextAction() and hasText(text)).assertExists()
        } finally {
            // Inside finally, so a failed assertion does not leave later tests' disk work parked.
            ArchTaskExecutor.getInstance().setDelegate(null)
            // The parked saves then run in queue order on a worker thread, off the test's main
            // thread, with the default executor back in place.
            thread { held.forEach { it.run() } }.join()
        }
    }

    @Test
    fun typingOutlivesAnEarlierSaveLandingLate() {
        val id = open(Note(title = "List", content = ""))
        val fields = rule.onAllNodes(hasSetTextAction())
        // This late row only sets lastCopied, whose Copied: label marks its arrival.
        typeWhileEarlierSaveLands(id, fields[1], "Trip", "Copied: ") { it.copy(lastCopied = System.currentTimeMillis()) }
        // Once the parked saves run, the typed title is what stays stored.
        waitFor({ note(id)!!.title }) { it == "Trip" }
        // This late row carries a shorter body, 1. a, than the typed 1. ab; the typed body must
        // win on screen and then in the row.
        typeWhileEarlierSaveLands(id, fields[0], "1. ab", "Shared: ") { it.copy(content = "1. a", lastShared = System.currentTimeMillis()) }
        waitFor({ note(id)!!.content }) { it == "1. ab" }

        rule.onNodeWithContentDescription("Back").performClick()
        // A replies value of {} opens the note in reply mode, where the field for item 1 holds
        // exactly 1. and a space.
        val reply = open(Note(title = "Trip plan", content = "1. tent", replies = "{}"))
        typeWhileEarlierSaveLands(reply, rule.onNode(hasSetTextAction() and hasText("1. ")), "1. ab", "Copied: ") {
            // The outside write stores an older reply for item 1 under key 1.
            it.copy(replies = """{"1":"1. a"}""", lastCopied = System.currentTimeMillis())
        }
        // The typed reply replaces it under the same key.
        waitFor({ note(reply)!!.replies }) { it == """{"1":"1. ab"}""" }
    }

    @Test
    fun lineOpensItsLinkAndDeletingLineRenumbers() {
        val id = open(Note(title = "List", content = "1. a https://kerf.test/a\n2. b\n3. c"))
        // Only the first line has a URL, so exactly one Open link icon is expected.
        rule.onNodeWithContentDescription("Open link").performClick()
        // The link is started directly as the Intent's data, not through a chooser.
        assertEquals("https://kerf.test/a", started().dataString)
        // Deleting the first line renumbers the rest: 2. b and 3. c become 1. b and 2. c.
        rule.onAllNodesWithContentDescription("Delete line")[0].performClick()
        waitFor({ note(id)!!.content }) { it == "1. b\n2. c" }
        // 1. b, a newline and 2. c are 4 + 1 + 4 = 9 characters holding 2 items.
        rule.waitUntil(5000) { rule.onAllNodesWithText("2 / 9").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun copyShareAndSaveSendTheNote() {
        val id = open(Note(title = "Trip plan", content = "1. tent"))
        rule.onNodeWithContentDescription("Copy full note to clipboard").performClick()
        // The whole body goes to the clipboard, without the title.
        assertEquals("1. tent", rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // With the default condition this waits only for lastCopied to be set.
        waitFor({ note(id)!!.lastCopied })
        rule.waitUntil(5000) { rule.onAllNodesWithText("Copied: ", substring = true).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("Share full note").performClick()
        // Share sends the body as EXTRA_TEXT inside the chooser.
        assertEquals("1. tent", chosen().getStringExtra(Intent.EXTRA_TEXT))
        waitFor({ note(id)!!.lastShared })

        rule.onNodeWithContentDescription("Save Note as File to Downloads").performClick()
        // Save sends a content URI as EXTRA_STREAM rather than text.
        val stream = chosen().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI belongs to the app's FileProvider authority, so the receiver reads it through
        // that provider.
        assertEquals("com.drasanor.kerf.fileprovider", stream.authority)
        // Reading the stream back gives the body alone, without the title.
        assertEquals("1. tent", app.contentResolver.openInputStream(stream)!!.reader().readText())
    }

    @Test
    fun blankNoteLinksAndJumpLeadsBackAfterForcedSync() {
        val parent = open(Note(title = "Shopping list", content = "1. milk"))
        menu("New Blank Note (No Reference)")
        // The new note is the only row with a threadId, which links it to the parent.
        val reply = waitFor({ notes().firstOrNull { it.threadId != null } })
        assertEquals("Shoppin", reply.title)
        // The threadId joins before, the parent's row id and two numbers with colons.
        assertEquals("before:$parent:7:0", reply.threadId)

        open("Shopping list")
        menu("Sync to Anchor (Enforce Sync)")
        // Forcing the sync copies the parent's text into the reply's syncedReferenceContent.
        waitFor({ note(reply.id)!!.syncedReferenceContent }) { it == "1. milk" }

        open("Shoppin")
        menu("Jump to Reference...")
        // Jumping from the reply opens the parent, whose title field shows Shopping list.
        rule.waitUntil(5000) { rule.onAllNodes(hasSetTextAction() and hasText("Shopping list")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deleteNoteFileRemovesIt() {
        val id = open(Note(title = "Old", content = "1. a"))
        menu("Delete Note File")
        // Polls until the deleted row's id is gone from the list.
        waitFor({ notes().map { it.id } }) { id !in it }
        // The screen closes back to home, where the New note icon shows.
        rule.onNodeWithContentDescription("New note").assertExists()
    }
}
