package com.drasanor.kerf

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EditScreenTest : KerfTest() {
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun open(note: Note): Int = insert(note).also { open(note.title) }

    private fun open(title: String) {
        rule.waitUntil(5000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(title).performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /** The Intent that the last action started; Robolectric records it on the activity or, run alone, on the app. */
    private fun started(): Intent {
        settle()
        return (shadowOf(rule.activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity)!!
    }

    /** The Intent inside the chooser that the last action started. */
    private fun chosen(): Intent {
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun typedTitleAndItemsAreSavedAndCounted() {
        val id = open(Note(title = "List", content = "1. "))
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[1].performTextReplacement("Groceries")
        fields[0].performTextReplacement("1. milk\n2. eggs")
        waitFor({ note(id)!! }) { it.title == "Groceries" && it.content == "1. milk\n2. eggs" }
        rule.onNodeWithText("2 / 15").assertExists()
        fields[1].performTextReplacement("x".repeat(51))
        rule.onNodeWithText("Groceries").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("New note").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun lineOpensItsLinkAndDeletingLineRenumbers() {
        val id = open(Note(title = "List", content = "1. a https://kerf.test/a\n2. b\n3. c"))
        rule.onNodeWithContentDescription("Open link").performClick()
        assertEquals("https://kerf.test/a", started().dataString)
        rule.onAllNodesWithContentDescription("Delete line")[0].performClick()
        waitFor({ note(id)!!.content }) { it == "1. b\n2. c" }
        rule.waitUntil(5000) { rule.onAllNodesWithText("2 / 9").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun copyShareAndSaveSendTheNote() {
        val id = open(Note(title = "Trip plan", content = "1. tent"))
        rule.onNodeWithContentDescription("Copy full note to clipboard").performClick()
        assertEquals("1. tent", rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        waitFor({ note(id)!!.lastCopied })
        rule.waitUntil(5000) { rule.onAllNodesWithText("Copied: ", substring = true).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("Share full note").performClick()
        assertEquals("1. tent", chosen().getStringExtra(Intent.EXTRA_TEXT))
        waitFor({ note(id)!!.lastShared })

        rule.onNodeWithContentDescription("Save Note as File to Downloads").performClick()
        val stream = chosen().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.drasanor.kerf.fileprovider", stream.authority)
        assertEquals("1. tent", app.contentResolver.openInputStream(stream)!!.reader().readText())
    }

    @Test
    fun blankNoteLinksAndJumpLeadsBackAfterForcedSync() {
        val parent = open(Note(title = "Shopping list", content = "1. milk"))
        menu("New Blank Note (No Reference)")
        val reply = waitFor({ notes().firstOrNull { it.threadId != null } })
        assertEquals("Shoppin", reply.title)
        assertEquals("before:$parent:7:0", reply.threadId)

        open("Shopping list")
        menu("Sync to Anchor (Enforce Sync)")
        waitFor({ note(reply.id)!!.syncedReferenceContent }) { it == "1. milk" }

        open("Shoppin")
        menu("Jump to Reference...")
        rule.waitUntil(5000) { rule.onAllNodes(hasSetTextAction() and hasText("Shopping list")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deleteNoteFileRemovesIt() {
        val id = open(Note(title = "Old", content = "1. a"))
        menu("Delete Note File")
        waitFor({ notes().map { it.id } }) { id !in it }
        rule.onNodeWithContentDescription("New note").assertExists()
    }
}
