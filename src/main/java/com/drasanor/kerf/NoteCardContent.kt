/*
 * Draws a note as a card body: a header row tinted with the header colour, holding the title and
 * an icon button, over a padded column of preview lines. The instance is called like a composable
 * function, so callers keep one object per note and invoke it during composition. It reads the
 * note's title and content directly. The only interaction it wires up is the header button, whose
 * click handler is built from the model and note.
 */
package com.drasanor.kerf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Content of a note card: a header with the title and an action button, then a preview of the note's first lines.
internal class NoteCardContent(
    private val colors: KerfColors,
    private val note: Note,
    private val model: NoteViewModel
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.noteHeaderMain)
                    .padding(horizontal = KerfDimens.paddingLarge, vertical = KerfDimens.paddingSmall)
            ) {
                // A title that is empty or only whitespace shows as "Untitled". The text fills 80%
                // of the header width, leaving the end free for the button.
                Text(
                    text = note.title.ifBlank { "Untitled" },
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxWidth(fraction = 0.8f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The click handler is a DeleteNoteAction object built from the model and this
                // note, created anew on each composition.
                IconButton(
                    onClick = DeleteNoteAction(model, note),
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.CenterEnd)
                ) {
                    // A null content description leaves the icon without a spoken label for
                    // accessibility services.
                    Icon(
                        painter = painterResource(R.drawable.list_dropdown),
                        contentDescription = null
                    )
                }
            }
            Column(
                modifier = Modifier.padding(KerfDimens.paddingLarge),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Preview at most the first 10 lines, skipping blank ones unless the note has a single line
                val lines = note.content.lines().take(10)
                // The limit of 10 is applied before blank lines are filtered, so blank lines still
                // count toward it. For content "a\n\nb", three lines are kept and only "a" and "b"
                // are drawn. For empty content, lines() yields one empty entry, which is still
                // drawn because the list size is 1.
                lines.forEach { line ->
                    if (line.isNotBlank() || lines.size == 1) {
                        Text(
                            line, modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
