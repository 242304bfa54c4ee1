/*
 * Launches MainActivity with incoming intents through ActivityScenario, then drives the dialog or
 * editor that results. Shared plain text is either added to a chosen note as its next item or
 * starts a new note; a .kerf file exported by KerfUtils opens as a note in reply mode whose
 * replies can be shared.
 */
package com.drasanor.kerf

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReceiveTest : KerfTest() {
    /**
     * An empty rule, since each test launches its own activity with an intent.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        // Closes whichever activity the test launched; tests that launched none skip it.
        scenario?.close()
    }

    private fun launch(intent: Intent) =
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).also { scenario = it }

    private fun sendText(text: String) =
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sharedTextIsAppendedToChosenNote() {
        val id = insert(Note(title = "Groceries", content = "1. milk"))
        sendText("bread")
        waitForText("Add to..")
        // Groceries also shows on the home list behind the dialog, so the match is limited to the
        // dialog.
        rule.onNode(hasText("Groceries") and hasAnyAncestor(isDialog())).performClick()
        // The text is appended as item 2 after 1. milk.
        waitFor({ note(id)!!.content }) { it == "1. milk\n2. bread" }
        // Choosing a note closes the dialog.
        rule.onNodeWithText("Add to..").assertDoesNotExist()
    }

    @Test
    fun sharedTextCanStartNewNote() {
        sendText("bread")
        waitForText("+ New note")
        rule.onNodeWithText("+ New note").performClick()
        // With no earlier notes, the only row holds the text as item 1.
        waitFor({ notes().firstOrNull()?.content }) { it == "1. bread" }
    }

    @Test
    fun kerfFileOpensInReplyModeAndSharesReplies() {
        val sender = activity()
        // Export needs an activity to start its chooser from.
        KerfUtils.exportNoteAsKerfFile(sender, "Trip plan", "1. tent\nnote\n2. map")
        val chooser = shadowOf(sender).nextStartedActivity
        // The Intent inside the chooser is launched into MainActivity, as a receiving app would
        // get it.
        val scenario = launch(chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!)
        // In reply mode the field for item 2 starts as 2. and a space.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("2. ")).fetchSemanticsNodes().isNotEmpty() }
        val note = notes().single()
        // Title and body arrive unchanged, the unnumbered line included.
        assertEquals("Trip plan" to "1. tent\nnote\n2. map", note.title to note.content)

        rule.onNode(hasSetTextAction() and hasText("2. ")).performTextReplacement("2. paper one")
        // The reply is stored under item number 2.
        waitFor({ note(note.id)!!.replies }) { it == """{"2":"2. paper one"}""" }
        rule.onNodeWithContentDescription("Share full note").performClick()
        // The chooser is recorded on this activity's shadow, so it is read inside onActivity.
        scenario.onActivity {
            val shared = shadowOf(it).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // Reply mode shares the title followed by the replies, not the body.
            assertEquals("Trip plan\n2. paper one", shared.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
}
