// Earlier forms of VersionDialog, EditScreen, shareNote and ShareDialog, cut from MainActivity.kt;
// KerfDialogs.kt, EditScreen.kt and KerfUtilsKt.kt hold the forms that the build keeps.

package com.drasanor.kerf

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * Shows a card in the alert background colour inside a platform dialog; VersionDialogBody receives
 * the colours and the UriHandler, and onDismiss is called on a back press or a tap outside, the
 * Dialog defaults.
 */
@Composable
fun VersionDialog(onDismiss: () -> Unit) {
    // Composition locals can only be read while composing, so the handler is taken here and passed
    // down.
    val uriHandler = LocalUriHandler.current
    // The app's KerfColors from the composition, used for the card and passed to the body.
    val kerfColors = LocalKerfColors.current
    // The dialog content is composed in its own window above the screen.
    Dialog(onDismissRequest = onDismiss) {
        // The card fills the dialog's width less 16 dp of padding on each side, with 16 dp rounded
        // corners.
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = kerfColors.alertBackground)
        ) {
            // The body gets the same colours so its text can match the card.
            VersionDialogBody(kerfColors, uriHandler)
        }
    }
}

/**
 * Edits one note: the row arrives as LiveData state, its title and body are copied into local
 * state, and edits go back through vm.updateNote after a second without change. The top bar stacks
 * the app bar over a single-line title field, and the body field fills the rest, with a Last
 * Shared label at the bottom.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(id: Int, vm: NoteViewModel, onBack: () -> Unit) {
    // These local states hold the edits. They start empty and are filled from the database once
    // the note loads.
    var title by remember { mutableStateOf("") }
    // Body text, written both by the body field and by the load effect below.
    var text by remember { mutableStateOf("") }
    // This is null until the note is loaded or if none matches the id. The effect below ignores
    // the null case.
    val dbNote by vm.observeNote(id).observeAsState()
    // Supplies the top bar and title background colours.
    val kerfColors = LocalKerfColors.current
    // Compose's clipboard, handed to the actions together with the current text.
    val clip = LocalClipboardManager.current
    // Passed to EditScreenActions along with the clipboard, the view model and the id.
    val context = LocalContext.current

    // Synchronize local state with database updates
    LaunchedEffect(dbNote) {
        // Keyed on dbNote: an emission equal to the last Note is not a new key, so the effect
        // reruns only for a changed row.
        dbNote?.let { loaded ->
            // The title is only taken from the DB while the local title is still empty
            if (title != loaded.title && title.isEmpty()) title = loaded.title
            // Unlike the title, the body always follows the database when they differ. After a
            // save, the emitted note matches, so the body is left as is.
            if (text != loaded.content) text = loaded.content
        }
    }

    // Save changes as you type with a 1-second delay
    LaunchedEffect(title, text) {
        // With an id of 0, edits stay local and are never written through updateNote.
        if (id != 0) {
            // Each edit restarts this effect and cancels the pending delay, so a write happens
            // only after one second with no change to title or text.
            delay(1000) // debounce
            // Writes the title and text this effect captured when it launched. Loading a note also
            // changes them, so a write of the loaded values follows a second after the load.
            vm.updateNote(id, title, text)
        }
    }

    // Scaffold passes the top bar's height to the content as the padding p.
    Scaffold(
        topBar = {
            Column(Modifier) {
                // The navigation icon gets the current title and text and the actions get the
                // current text, so both act on what is typed rather than on the stored row.
                TopAppBar(
                    title = { KerfAppTitle() },
                    navigationIcon = { EditScreenNavigationIcon(vm, id, onBack, title, text) },
                    actions = { EditScreenActions(clip, text, context, vm, id, onBack) },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = kerfColors.appTopbar
                    )
                )
                // Each keystroke sets title, which restarts the save effect; transparent colours
                // let the noteHeader background show through.
                TextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(kerfColors.noteHeader),
                    textStyle = LocalTextStyle.current.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    placeholder = { Text(stringResource(R.string.note_title_placeholder)) },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { p ->
        Box(modifier = Modifier.fillMaxSize().padding(p)) {
            // Fills the space under the top bar; LineBreak.Paragraph asks for paragraph-quality
            // line breaking.
            TextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxSize(),
                    textStyle = LocalTextStyle.current.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineBreak = LineBreak.Paragraph
                    ),
                
                placeholder = { Text(stringResource(R.string.start_typing)) },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )

            // Recomputed whenever lastShared changes
            val lastSharedDisplay = remember(dbNote?.lastShared) {
                // With no lastShared value, the label reads "none".
                dbNote?.lastShared?.let { timestamp ->
                    val cal = Calendar.getInstance().apply {
                        // The calendar uses the default zone, so every field read below is local
                        // to the device.
                        timeInMillis = timestamp
                    }
                    // The year and date fields come from Calendar's default time zone and locale.
                    val gYear = cal.get(Calendar.YEAR)
                    // The cycle year starts on March 20
                    val isBeforeMarch20 = cal.get(Calendar.MONTH) < Calendar.MARCH ||
                        (cal.get(Calendar.MONTH) == Calendar.MARCH && cal.get(Calendar.DAY_OF_MONTH) < 20)
                    // A timestamp before March 20 belongs to the cycle that began the previous
                    // March. For example, 10 Feb 2025 gives cycleStartYear 2024, while 20 Mar 2025
                    // gives 2025.
                    val cycleStartYear = if (isBeforeMarch20) gYear - 1 else gYear
                    // Only the last two digits of the cycle start year are shown. For example,
                    // 2024 becomes 24 and 2007 becomes 7, with no leading zero.
                    val altYear = cycleStartYear % 100
                    // Starting from now and setting every field from year down to millisecond
                    // gives midnight of 20 March in cycleStartYear, in the default zone.
                    val cycleStart = Calendar.getInstance().apply {
                        set(Calendar.YEAR, cycleStartYear)
                        set(Calendar.MONTH, Calendar.MARCH)
                        set(Calendar.DAY_OF_MONTH, 20)
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    // This is never negative, because cycleStart is midnight on a March 20 that is
                    // on or before the timestamp, in the same default time zone.
                    val diff = timestamp - cycleStart.timeInMillis
                    // Day number within the cycle year, starting at 1
                    val altDayOfYear = TimeUnit.MILLISECONDS.toDays(diff) + 1
                    // The clock time and the date follow the device locale. Both use the same
                    // timestamp as the cycle day.
                    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))
                    // In UTC with a US locale, 10 Feb 2025 12:05 gives 12:05 328 24 (10 Feb 25):
                    // the cycle began 20 Mar 2024, 327 whole days earlier, and toDays drops the
                    // remaining 12 hours 5 minutes before one is added.
                    val gregDate = SimpleDateFormat("d MMM yy", Locale.getDefault()).format(Date(timestamp))
                    "$time $altDayOfYear $altYear ($gregDate)"
                } ?: "none"
            }
            // Display last shared timestamp
            Text(
                text = "Last Shared: $lastSharedDisplay",
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Sends content to another app through the share sheet; the chooser title is fixed to Share List
 * and nothing is recorded here.
 */
fun shareNote(context: Context, content: String) {
    // The text is sent as a plain-text ACTION_SEND extra for the receiving app to read.
    val intent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        // Only the text is sent; no title travels with it.
        putExtra(Intent.EXTRA_TEXT, content)
    }
    // Wrapping the intent in a chooser makes the system list the targets every time, instead of
    // reusing a remembered default app.
    context.startActivity(Intent.createChooser(intent, "Share List"))
}

/**
 * Asks where incoming content should go: the list rows come from ShareDialogItems, which receives
 * onAddNew and onSelect, and the lone confirm button, like a tap outside, calls onDismiss.
 */
@Composable
fun ShareDialog(notes: List<Note>, onSelect: (Int) -> Unit, onAddNew: () -> Unit, onDismiss: () -> Unit) {
    // Supplies the dialog background, the text colour and the button label's colours.
    val kerfColors = LocalKerfColors.current

    // The corner radius comes from a dimension resource, and title and list text share the
    // alertText colour.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { ShareDialogButtonLabel(kerfColors) } },
        title = { DialogTitle(stringResource(R.string.add_to_existing)) },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Called with the LazyColumn's list scope as receiver, so the rows it adds are
                // composed as they scroll into view.
                ShareDialogItems(notes, kerfColors, onAddNew, onSelect)
            }
        },
        shape = RoundedCornerShape(dimensionResource(R.dimen.alert_corner_radius)),
        containerColor = kerfColors.alertBackground,
        titleContentColor = kerfColors.alertText,
        textContentColor = kerfColors.alertText
    )
}
