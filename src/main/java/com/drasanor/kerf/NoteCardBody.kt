/*
 * Draws one note as a card in the home list. NoteItemContent returns an item lambda for a lazy
 * list. The lambda looks up the note by index and wraps it in a Card whose click opens the note
 * for editing. The card's body is drawn by NoteCardBody: a header row with the title, a count
 * badge, a pin marker and a pin toggle, and below that a short preview of the note's text. Nothing
 * here holds state of its own, so pin changes only go through the view model and the card shows
 * whatever note it is handed.
 */
package com.drasanor.kerf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * The title and the action row are both aligned inside one Box, so they overlap rather than sit
 * side by side, and a long title can run beneath the actions before its one-line ellipsis applies.
 */
@Composable
private fun ColumnScope.NoteCardBody(
    colors: KerfColors,
    note: Note,
    model: NoteViewModel
) {
    Column {
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(colors.noteHeaderMain)
                .padding(horizontal = KerfDimens.paddingLarge, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                modifier = Modifier.align(Alignment.CenterStart),
                text = note.title.takeIf { it.isNotBlank() } ?: "Untitled",
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The badge appears only when the content is longer than three characters; for
                // content "1. a\n2. b" (9 characters) it reads as the countNumberedItems result
                // over 9.
                if (note.content.length > 3) {
                    val itemNumeration = KerfUtils.countNumberedItems(note.content)
                    Text(
                        text = "$itemNumeration / ${note.content.length}",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = KerfDimens.textSizeMedium
                    )
                }
                // This marker appears only for pinned notes, while the toggle button below is
                // drawn for every note.
                if (note.isPinned) {
                    Icon(
                        modifier = Modifier.padding(start = 12.dp).size(20.dp),
                        imageVector = Icons.Outlined.PushPin,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
                IconButton(
                    onClick = { model.togglePin(note) },
                    modifier = Modifier.padding(start = KerfDimens.paddingSmall).size(24.dp)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.PushPin,
                        contentDescription = null
                    )
                }
            }
        }
        Column(modifier = Modifier.padding(KerfDimens.paddingLarge)) {
            // Blank lines are dropped before both the preview and the overflow check; a note with
            // eight lines, two of them blank, shows six lines and no marker.
            val previewLines = note.content.lineSequence()
                .filter { it.isNotBlank() }
                .toList()
            // take returns the whole list when it has seven or fewer lines, so short notes are
            // shown in full.
            val taken = previewLines.take(7)
            taken.forEach {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Hint that the note has more lines than the preview shows
            if (previewLines.size > 7) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = "[more]",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** One card of the home list: tapping it opens the note, its body draws the note. */
internal fun NoteItemContent(
    notes: List<Note>,
    nav: NavController,
    kerfColors: KerfColors,
    vm: NoteViewModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val note = notes[index]
    Card(
        onClick = NavigateToEditAction(nav, note),
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = KerfDimens.paddingLarge, vertical = KerfDimens.paddingSmall),
        shape = RoundedCornerShape(dimensionResource(R.dimen.note_corner_radius))
    ) {
        // The Card's content lambda supplies the ColumnScope receiver that NoteCardBody needs.
        NoteCardBody(kerfColors, note, vm)
    }
}
