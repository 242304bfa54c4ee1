package com.drasanor.kerf

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.window.Dialog

/**
 * Built from Dialog and Card rather than AlertDialog, so it has no buttons. It closes only through
 * onDismissRequest, which by default fires on back press or a tap outside.
 */
@Composable
fun VersionDialog(onDismiss: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val kerfColors = LocalKerfColors.current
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

/**
 * The confirm button only dismisses. Choosing a note happens through onSelect from the list rows.
 */
@Composable
fun SearchDialog(
    notes: List<Note>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val kerfColors = LocalKerfColors.current
    // The LazyColumn content lambda is not composable, so SearchDialogContent only adds items, and
    // rows are composed as they scroll into view.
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
