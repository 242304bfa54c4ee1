/*
 * Runs MainActivity's home screen under Robolectric and checks its note cards, counter, preview,
 * new-note icon, pin ordering and menu against rows inserted through KerfTest. Waits poll the
 * semantics tree for up to 5 seconds, because rows reach the list through the database's observed
 * query.
 */
package com.drasanor.kerf

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class HomeScreenTest : KerfTest() {
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Top edge in root coordinates; a smaller value is higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listsNotesWithTitleCounterAndPreview() {
        insert(Note(title = "Groceries", content = "1. milk\n\n2. eggs"))
        insert(Note(title = " ", content = (1..9).joinToString("\n") { "$it. x$it" }))
        waitForText("Groceries")
        // The counter is items over characters: 7 + 2 + 7 = 16 characters, the blank line
        // included, holding 2 items.
        rule.onNodeWithText("2 / 16").assertExists()
        rule.onNodeWithText("2. eggs").assertExists()
        // A title of a single space is shown as Untitled.
        rule.onNodeWithText("Untitled").assertExists()
        rule.onNodeWithText("7. x7").assertExists()
        rule.onNodeWithText("8. x8").assertDoesNotExist()
        // Nine lines are stored, but the card preview stops at 7. x7 and adds a [more] marker.
        rule.onNodeWithText("[more]").assertExists()
    }

    @Test
    fun newNoteIconAddsNoteAndOpensIt() {
        rule.onNodeWithContentDescription("New note").performClick()
        // A new note starts as 1. and a space, 1 item over 3 characters, and opens straight into
        // the editor.
        waitForText("1 / 3")
        rule.onNodeWithContentDescription("Back").assertExists()
        // Exactly one row exists, holding the starter text.
        assertEquals(listOf("1. "), notes().map { it.content })
    }

    @Test
    fun tappingCardOpensNote() {
        insert(Note(title = "Groceries", content = "1. milk"))
        waitForText("Groceries")
        rule.onNodeWithText("Groceries").performClick()
        rule.waitUntil(5000) { rule.onAllNodes(hasSetTextAction() and hasText("1. milk")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun pinToggleMovesCardFirst() {
        // createdAt 0 also sets updatedAt 0, so Older sorts after Newer until it is pinned.
        insert(Note(title = "Older", content = "", createdAt = 0))
        insert(Note(title = "Newer", content = ""))
        waitForText("Older")
        assertTrue(top("Newer") < top("Older"))
        // The clickable node below Older's card, its pin control.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Older"))).performClick()
        // Pinned notes sort first, whatever their update time.
        rule.waitUntil(5000) { top("Older") < top("Newer") }
    }

    @Test
    fun menuSwitchesThemeAndShowsVersion() {
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Dark Theme").performClick()
        rule.onNodeWithContentDescription("More options").performClick()
        // After Dark is chosen, the menu offers Light instead.
        rule.onNodeWithText("Light Theme").assertExists()
        rule.onNodeWithText("Version").performClick()
        // Version opens a dialog showing the version text.
        rule.onNodeWithText("Version 1.0").assertExists()
        // The back press reaches the dialog on the UI thread and should dismiss it.
        rule.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        rule.onNodeWithText("Version 1.0").assertDoesNotExist()
    }
}
