/*
 * Builds the edit screen's top-bar actions, handing each icon button a callable action object
 * built from the screen's shared states. showMenuState is shared by the open and dismiss actions,
 * the menu's expanded flag and the items that close it. The jump item appears only for notes that
 * have a stored reference or an "nth:" or "branch:" thread id, and it derives a title string for
 * vm.jumpToReference. Three of the four menu items call onBack directly, while the jump item
 * passes it to the view model.
 */
package com.drasanor.kerf

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The actions composable shown in the TopAppBar's actions slot: copy / share /
 * save icon buttons, the three-dot more-actions button, and the dropdown menu
 * it opens.
 */
internal class EditScreenTopBarContent(
    private val clip: ClipboardManager,
    private val vm: NoteViewModel,
    private val id: Int,
    private val textValueState: MutableState<TextFieldValue>,
    private val context: Context,
    private val titleState: MutableState<String>,
    private val kerfColors: KerfColors,
    private val showMenuState: MutableState<Boolean>,
    private val isReplyMode: Boolean,
    private val dbNoteState: State<Note?>,
    private val lastSavedTextState: MutableState<String>,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(topAppBarScope: RowScope) {
        IconButton(EditScreenCopyAction(clip, vm, id, textValueState)) {
            Icon(Icons.Default.ContentCopy, "Copy full note to clipboard")
        }
        IconButton(EditScreenShareAction(context, vm, id, textValueState, titleState, isReplyMode, dbNoteState)) {
            Icon(Icons.Default.Share, "Share full note")
        }
        IconButton(EditScreenSaveAction(context, vm, id, titleState, textValueState)) {
            Icon(Icons.Default.Save, "Save Note as File to Downloads")
        }
        // The Box lets the DropdownMenu position itself against the more-options button.
        Box {
            IconButton(OpenMenuAction(showMenuState)) {
                Icon(Icons.Default.MoreVert, "More options")
            }
            DropdownMenu(
                expanded = showMenuState.value,
                onDismissRequest = DismissMenuAction(showMenuState),
                modifier = Modifier.background(kerfColors.menuBackground)
            ) {
                // These flags are recomputed whenever the menu content composes; a null database
                // note makes all three false, which hides the jump item.
                val hasSyncedRef = !dbNoteState.value?.syncedReferenceContent.isNullOrEmpty()
                val isNthReply = dbNoteState.value?.threadId?.startsWith("nth:") == true
                val isBranchReply = dbNoteState.value?.threadId?.startsWith("branch:") == true

                if (hasSyncedRef || isNthReply || isBranchReply) {
                    DropdownMenuItem(
                        text = { Text("Jump to Reference...") },
                        onClick = {
                            val stored = dbNoteState.value?.syncedReferenceContent ?: titleState.value
                            val targetTitle = if (isNthReply) {
                                stored
                            } else if (stored.contains(Regex("[a-fA-F0-9]{6}")) || (isBranchReply && stored.contains("—"))) {
                                // Hex code thread: already parseable by jumpToReference.
                                // branch: reply → reconstruct from "{line} {hex}" so it carries the right body.
                                if (isBranchReply) {
                                    // This keeps the part of the first seven title characters
                                    // after their last space: "4 Intro notes" becomes "4 Intro"
                                    // and then "Intro (branch)".
                                    titleState.value.take(7).takeLastWhile { it != ' ' } + " (branch)"
                                } else {
                                    // Other hex-bearing references are passed to jumpToReference
                                    // unchanged.
                                    stored
                                }
                            } else {
                                // Range-based thread (citation, continuation, merge, legacy)
                                // → reconstruct from line-number prefix in title
                                titleState.value.take(7).trim() + " (reply)"
                            }
                            vm.jumpToReference(targetTitle, onBack)
                        },
                        leadingIcon = { Icon(Icons.Default.Reply, null) }
                    )
                }

                // The new note's title is the first seven title characters with double quotes
                // removed, and its body is empty. The callback then links it to this note as a
                // reply at the end of the current text, since the offset is the text length.
                // onBack runs as soon as addNote returns, so whether the link exists by then
                // depends on addNote.
                DropdownMenuItem(
                    text = { Text("New Blank Note (No Reference)") },
                    onClick = {
                        showMenuState.value = false
                        vm.addNote(titleState.value.take(7).replace("\"", ""), "") { newId ->
                            // Regular note from menu — no sync flag (not a branch)
                            vm.addReply(id, textValueState.value.text.length, 0, newId, LineAction.BEFORE)
                        }
                        onBack()
                    },
                    leadingIcon = { Icon(Icons.Default.Add, null) }
                )

                HorizontalDivider()

                // The check covers a collapsed range at the cursor start: a cursor at offset 40
                // checks (40, 40), with the final flag set to true.
                DropdownMenuItem(
                    text = { Text("Sync to Anchor (Enforce Sync)") },
                    onClick = {
                        showMenuState.value = false
                        textValueState.value.selection.start.let { vm.checkForReferenceSync(id, it, it, true) }
                        onBack()
                    },
                    leadingIcon = { Icon(Icons.Default.Check, null) }
                )

                // The note is deleted and the screen is left in the same click, with no
                // confirmation step.
                DropdownMenuItem(
                    text = { Text("Delete Note File", color = kerfColors.menuText) },
                    onClick = { vm.deleteNote(id); onBack() },
                    leadingIcon = {
                        Icon(
                            Icons.Default.Delete,
                            null,
                            tint = kerfColors.menuText
                        )
                    }
                )
            }
        }
    }
}
