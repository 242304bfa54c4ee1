package com.drasanor.kerf

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.view.WindowCompat
import androidx.navigation.NavController
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * Outside KerfTheme, readers get kerfColorsDefault(). Because this is static, a new provided value
 * recomposes the whole provided subtree.
 */
val LocalKerfColors = staticCompositionLocalOf { kerfColorsDefault() }

@Composable
fun KerfTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // 1. Get KerfColors from XML-defined colors
    val kerfColors = if (darkTheme) {
        // The dark and light branches must fill the same seven fields so that either theme can be
        // swapped in.
        KerfColors(
            appTopbar = colorResource(id = R.color.app_topbar_dark),
            noteHeaderMain = colorResource(id = R.color.note_header_main_dark),
            noteHeader = colorResource(id = R.color.note_header_dark),
            alertBackground = colorResource(id = R.color.alert_background_dark),
            alertText = colorResource(id = R.color.alert_text_dark),
            menuBackground = colorResource(id = R.color.menu_background_dark),
            menuText = colorResource(id = R.color.menu_text_dark)
        )
    } else {
        KerfColors(
            appTopbar = colorResource(id = R.color.app_topbar),
            noteHeaderMain = colorResource(id = R.color.note_header_main),
            noteHeader = colorResource(id = R.color.note_header),
            alertBackground = colorResource(id = R.color.alert_background),
            alertText = colorResource(id = R.color.alert_text),
            menuBackground = colorResource(id = R.color.menu_background),
            menuText = colorResource(id = R.color.menu_text)
        )
    }

    // 2. Define the MaterialTheme color scheme for the app
    val colors = if (darkTheme) {
        // The surface variants take the note text color, so variant-colored text matches the note
        // body.
        darkColorScheme(
            primary = colorResource(id = R.color.primary_brand_dark),
            onPrimary = colorResource(id = R.color.note_title_text_dark),
            background = colorResource(id = R.color.app_background_dark),
            onBackground = colorResource(id = R.color.note_content_text_dark),
            surface = colorResource(id = R.color.note_background_dark),
            onSurface = colorResource(id = R.color.note_content_text_dark),
            surfaceVariant = colorResource(id = R.color.note_content_text_dark),
            onSurfaceVariant = colorResource(id = R.color.note_content_text_dark)
        )
    } else {
        lightColorScheme(
            primary = colorResource(id = R.color.primary_brand),
            onPrimary = colorResource(id = R.color.note_title_text),
            background = colorResource(id = R.color.app_background),
            onBackground = colorResource(id = R.color.note_content_text),
            surface = colorResource(id = R.color.note_background),
            onSurface = colorResource(id = R.color.note_content_text),
            surfaceVariant = colorResource(id = R.color.note_content_text),
            onSurfaceVariant = colorResource(id = R.color.note_content_text)
        )
    }

    val view = LocalView.current
    // Preview and editor rendering has no Activity window, so the status bar is left alone there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so a theme switch also updates the
        // status bar.
        SideEffect {
            // The hosting context must be an Activity. Any other context type fails this cast.
            val window = (view.context as Activity).window
            // Status bar color and icon appearance
            window.statusBarColor = kerfColors.appTopbar.toArgb()
            val insetsController = WindowCompat.getInsetsController(window, view)
            // A light theme gets dark status bar icons, and a dark theme gets light ones.
            insetsController.isAppearanceLightStatusBars = !darkTheme
        }
    }

    // Both the custom colors and the Material scheme are set here, so content can read either one.
    CompositionLocalProvider(LocalKerfColors provides kerfColors) {
        MaterialTheme(
            colorScheme = colors,
            content = content
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(vm: NoteViewModel, nav: NavController, isDarkTheme: Boolean, setIsDarkTheme: (Boolean) -> Unit) {
    // Until the LiveData emits, the list is empty and no notes are drawn.
    val notes by vm.allNotes.observeAsState(emptyList())
    val showMenu = remember { mutableStateOf(false) }
    val showVersionDialog = remember { mutableStateOf(false) }
    val kerfColors = LocalKerfColors.current

    // The dialog stays composed while the flag is true. Dismissing it clears the flag.
    if (showVersionDialog.value) {
        VersionDialog(onDismiss = { showVersionDialog.value = false })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { KerfAppTitle() },
                actions = {
                    HomeScreenTopBarActions(
                        vm = vm,
                        nav = nav,
                        showMenu = showMenu,
                        kerfColors = kerfColors,
                        setIsDarkTheme = setIsDarkTheme,
                        isDarkTheme = isDarkTheme,
                        showVersionDialog = showVersionDialog
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = kerfColors.appTopbar)
            )
        },
        containerColor = kerfColors.appTopbar
    ) { paddingValues ->
        Surface(
            modifier = Modifier.padding(paddingValues).fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
        ) {
            HomeScreenList(notes, nav, kerfColors, vm)
        }
    }
}

@Composable
fun VersionDialog(onDismiss: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val kerfColors = LocalKerfColors.current
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = kerfColors.alertBackground)
        ) {
            VersionDialogBody(kerfColors, uriHandler)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(id: Int, vm: NoteViewModel, onBack: () -> Unit) {
    // These local states hold the edits. They start empty and are filled from the database once
    // the note loads.
    var title by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // This is null until the note is loaded or if none matches the id. The effect below ignores
    // the null case.
    val dbNote by vm.observeNote(id).observeAsState()
    val kerfColors = LocalKerfColors.current
    val clip = LocalClipboardManager.current
    val context = LocalContext.current

    // Synchronize local state with database updates
    LaunchedEffect(dbNote) {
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
            vm.updateNote(id, title, text)
        }
    }

    Scaffold(
        topBar = {
            Column(Modifier) {
                TopAppBar(
                    title = { KerfAppTitle() },
                    navigationIcon = { EditScreenNavigationIcon(vm, id, onBack, title, text) },
                    actions = { EditScreenActions(clip, text, context, vm, id, onBack) },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = kerfColors.appTopbar
                    )
                )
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

fun shareNote(context: Context, content: String) {
    // The text is sent as a plain-text ACTION_SEND extra for the receiving app to read.
    val intent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, content)
    }
    // Wrapping the intent in a chooser makes the system list the targets every time, instead of
    // reusing a remembered default app.
    context.startActivity(Intent.createChooser(intent, "Share List"))
}

@Composable
fun ShareDialog(notes: List<Note>, onSelect: (Int) -> Unit, onAddNew: () -> Unit, onDismiss: () -> Unit) {
    val kerfColors = LocalKerfColors.current

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { ShareDialogButtonLabel(kerfColors) } },
        title = { DialogTitle(stringResource(R.string.add_to_existing)) },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                ShareDialogItems(notes, kerfColors, onAddNew, onSelect)
            }
        },
        shape = RoundedCornerShape(dimensionResource(R.dimen.alert_corner_radius)),
        containerColor = kerfColors.alertBackground,
        titleContentColor = kerfColors.alertText,
        textContentColor = kerfColors.alertText
    )
}
