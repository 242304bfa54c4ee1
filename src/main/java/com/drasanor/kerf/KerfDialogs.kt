/*
 * Builds the app's three dialogs: a version card, a note search list and a list for adding shared
 * content to a note. SearchDialog and ShareDialog wrap a LazyColumn in an AlertDialog whose one
 * button only calls onDismiss. Their rows come from LazyListScope extensions, where
 * ShareDialogContent puts one new-note row ahead of the same keyed note rows that
 * SearchDialogContent emits. Every row is a DialogRow, and picking a note passes its id, not its
 * list position, to onSelect. Colors come from LocalKerfColors and sizes from KerfDimens, so all
 * three dialogs share the alert theme.
 */
package com.drasanor.kerf

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.unit.dp

@Composable
fun VersionDialog(onDismiss: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val kerfColors = LocalKerfColors.current
    // A bare Dialog supplies no surface, so the Card provides the background, the corner shape and
    // the outer padding.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(KerfDimens.paddingLarge),
            shape = RoundedCornerShape(KerfDimens.cornerRadiusAlert),
            colors = CardDefaults.cardColors(containerColor = kerfColors.alertBackground)
        ) {
            VersionDialogCardContent(kerfColors, uriHandler)
        }
    }
}

@Composable
fun SearchDialog(
    notes: List<Note>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val kerfColors = LocalKerfColors.current
    // Both a tap outside and the Close button end in onDismiss; choosing a note does not close the
    // dialog here, which is left to the caller's onSelect.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { SearchDialogButtonContent(kerfColors) } },
        title = { Text("Search", color = kerfColors.alertText) },
        text = { LazyColumn(modifier = Modifier.fillMaxWidth()) { SearchDialogContent(notes, kerfColors, onSelect) } },
        shape = RoundedCornerShape(KerfDimens.cornerRadiusAlert),
        containerColor = kerfColors.alertBackground
    )
}

@Composable
fun ShareDialog(
    notes: List<Note>,
    onSelect: (Int) -> Unit,
    onAddNew: () -> Unit,
    onDismiss: () -> Unit
) {
    val kerfColors = LocalKerfColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { ShareDialogButtonContent(kerfColors) } },
        title = { Text("Add to..", color = kerfColors.alertText) },
        text = { LazyColumn(modifier = Modifier.fillMaxWidth()) { ShareDialogContent(notes, kerfColors, onAddNew, onSelect) } },
        shape = RoundedCornerShape(KerfDimens.cornerRadiusAlert),
        containerColor = kerfColors.alertBackground
    )
}

/** The app's name and its version name, as the package manager has them. */
@Composable
fun VersionDialogCardContent(kerfColors: KerfColors, uriHandler: UriHandler) {
    val context = LocalContext.current
    // This is read on each composition with flags 0, so only the basic package info is requested.
    val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    Column(modifier = Modifier.padding(KerfDimens.paddingLarge)) {
        Text("Kerf", color = kerfColors.alertText, fontSize = KerfDimens.textSizeTitle, fontWeight = FontWeight.Bold)
        Text("Version $versionName", color = kerfColors.alertText)
    }
}

@Composable
fun ShareDialogButtonContent(kerfColors: KerfColors) {
    Text("Cancel", color = kerfColors.alertText)
}

@Composable
fun SearchDialogButtonContent(kerfColors: KerfColors) {
    Text("Close", color = kerfColors.alertText)
}

/** A "new note" row, then one row per note. */
fun LazyListScope.ShareDialogContent(
    notes: List<Note>,
    kerfColors: KerfColors,
    onAddNew: () -> Unit,
    onSelect: (Int) -> Unit
) {
    // This row has no key, so it stays apart from the note id keys and always comes first, even
    // when notes is empty.
    item { DialogRow("+ New note", kerfColors, onAddNew) }
    SearchDialogContent(notes, kerfColors, onSelect)
}

/** One row per note, by title. */
fun LazyListScope.SearchDialogContent(notes: List<Note>, kerfColors: KerfColors, onSelect: (Int) -> Unit) {
    // Keys are note ids, so ids must be unique in the list because lazy lists reject duplicate
    // keys; a blank title such as two spaces shows as Untitled.
    items(notes, key = { it.id }) { note ->
        DialogRow(note.title.ifBlank { "Untitled" }, kerfColors) { onSelect(note.id) }
    }
}

@Composable
private fun DialogRow(label: String, kerfColors: KerfColors, onClick: () -> Unit) {
    // clickable comes before padding, so the 12 dp vertical padding is part of the touch area and
    // the whole row width responds.
    Text(
        text = label,
        color = kerfColors.alertText,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)
    )
}
