/*
 * Hosts a Compose UI with two destinations: the home list and an editor addressed by an integer
 * note id. Incoming ACTION_SEND intents arrive through onCreate or onNewIntent and go through
 * handleSend. Shared text is parked in a state field that makes a chooser dialog appear. A shared
 * stream is imported as a new note, and its id is sent through the view model's notesToOpen
 * channel, which a LaunchedEffect drains by navigating to the editor. KerfTheme resolves app
 * colors and a Material scheme from light or dark resources, exposes the app colors through a
 * composition local and tints the status bar.
 */
package com.drasanor.kerf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.core.view.WindowCompat
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity, so the home screen, editor and share handling all work on one
     * instance, which outlives configuration changes.
     */
    private val vm: NoteViewModel by viewModels()
    // Text received through ACTION_SEND, waiting for a choice in ShareDialog.
    private val sharedText = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A received .kerf list is read before the cache, where our own exports sit, is cleared.
        handleSend(intent)
        KerfUtils.cleanupCache(this)
        setContent {
            val systemDark = isSystemInDarkTheme()
            // The system setting seeds the flag only on first composition; after that the user's
            // toggle wins and survives recreation through the saved state.
            var isDarkTheme by rememberSaveable { mutableStateOf(systemDark) }
            KerfTheme(isDarkTheme) {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "home") {
                    // HomeScreen gets a setter lambda so its menu can flip the theme flag held
                    // here.
                    composable("home") { HomeScreen(vm, nav, isDarkTheme) { isDarkTheme = it } }
                    composable("edit/{id}", listOf(navArgument("id") { type = NavType.IntType })) { entry ->
                        EditScreen(entry.arguments?.getInt("id") ?: 0, vm) { nav.popBackStack() }
                    }
                }
                // Keyed on the controller, so this runs once per controller; the loop suspends
                // waiting for ids and pushes one editor per id received, in send order.
                LaunchedEffect(nav) {
                    for (id in vm.notesToOpen) nav.navigate("edit/$id")
                }
                // The dialog exists only while sharedText is non-null, and every callback resets
                // it to null, so any choice closes it.
                sharedText.value?.let { text ->
                    val notes by vm.allNotes.observeAsState(emptyList())
                    ShareDialog(
                        notes = notes,
                        onSelect = { id -> vm.appendContent(id, text); sharedText.value = null },
                        onAddNew = { vm.addNote { id -> vm.appendContent(id, text) }; sharedText.value = null },
                        onDismiss = { sharedText.value = null }
                    )
                }
            }
        }
    }

    /**
     * A share delivered to an already running activity lands here; unlike onCreate, no cache
     * cleanup follows.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSend(intent)
    }

    // Shared text goes to ShareDialog; a shared .kerf stream becomes a new note in reply mode.
    private fun handleSend(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        // Text takes precedence: an intent carrying both EXTRA_TEXT and EXTRA_STREAM only opens
        // the dialog, and the stream is ignored.
        if (text != null) {
            sharedText.value = text
        } else if (uri != null) {
            // A null result from the import adds no note; otherwise the destructured title and
            // content become a new note, and its id is queued for the LaunchedEffect in onCreate
            // to open.
            KerfUtils.importNoteFromUri(this, uri)?.let { (title, content) ->
                vm.addNote(title, content, "{}") { id -> vm.notesToOpen.trySend(id) }
            }
        }
    }
}

/**
 * The default applies only where no KerfTheme provider encloses the caller.
 */
val LocalKerfColors = staticCompositionLocalOf { kerfColorsDefault() }

@Composable
fun KerfTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // 1. Get KerfColors from XML-defined colors
    val kerfColors = if (darkTheme) {
        // Each of the seven fields reads the _dark variant of the resource used in the light
        // branch below.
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
    // In a layout preview the view's context is not an Activity, so the cast below would fail;
    // skipping the block avoids that.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so a theme toggle recolors the
        // status bar on the next frame.
        SideEffect {
            val window = (view.context as Activity).window
            // Status bar color and icon appearance
            window.statusBarColor = kerfColors.appTopbar.toArgb()
            val insetsController = WindowCompat.getInsetsController(window, view)
            // Light status-bar appearance is requested only for the light theme, giving light
            // icons over the dark top-bar color.
            insetsController.isAppearanceLightStatusBars = !darkTheme
        }
    }

    // The provider wraps MaterialTheme so content can read both LocalKerfColors and
    // MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalKerfColors provides kerfColors) {
        MaterialTheme(
            colorScheme = colors,
            content = content
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(vm: NoteViewModel, nav: NavHostController, isDarkTheme: Boolean, setIsDarkTheme: (Boolean) -> Unit) {
    // Kept as a State rather than delegated, because it is handed on unread to the list content
    // below.
    val notes = vm.allNotes.observeAsState(emptyList())
    val showMenu = remember { mutableStateOf(false) }
    val showVersionDialog = remember { mutableStateOf(false) }
    val kerfColors = LocalKerfColors.current

    // Shown outside the Scaffold; its dismiss callback clears the same flag the top-bar actions
    // set.
    if (showVersionDialog.value) {
        VersionDialog(onDismiss = { showVersionDialog.value = false })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { KerfAppTitle() },
                actions = {
                    with(TopBarActions(
                        vm = vm,
                        nav = nav,
                        showMenu = showMenu,
                        kerfColors = kerfColors,
                        setIsDarkTheme = setIsDarkTheme,
                        isDarkTheme = isDarkTheme,
                        showVersionDialog = showVersionDialog
                    )) { Content() }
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
            // HomeScreenLazyColumnContent returns a composable function that is invoked at once;
            // the list state is remembered at this call site.
            HomeScreenLazyColumnContent(rememberLazyListState(), notes, nav, kerfColors, vm)()
        }
    }
}

@Composable
fun KerfAppTitle() {
    // onPrimary maps to the note title text color in both schemes.
    Text(text = "Kerf", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
}
