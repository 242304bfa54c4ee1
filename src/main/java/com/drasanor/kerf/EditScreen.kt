/*
 * Shows and edits one stored note in Jetpack Compose, keeping the edited title and text in local
 * state and reading the stored note from NoteViewModel. EditScreen fills that state from the
 * note's first emission. After that it takes a later emission only when nothing has been typed
 * since the one before, so a late echo of a save does not overwrite newer typing. A plain note is
 * edited in one text field, and IconOverlay places link and delete buttons beside matching lines
 * using that field's text layout. A note whose replies string is set is shown read-only line by
 * line, with a ReplyField under each numbered item. Leaving through the system back or the arrow
 * saves the title and text before onBack runs.
 */
package com.drasanor.kerf

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.rememberCoroutineScope
import org.json.JSONObject

/**
 * The mutable states are kept as State objects, not only as delegates, so they can be handed to
 * the handler factories below, which read and write the same values this screen shows.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(
    id: Int, 
    vm: NoteViewModel, 
    onBack: () -> Unit
) {
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val textValueState = remember { mutableStateOf(TextFieldValue("")) }
    var textValue by textValueState
    // Holds the content last known to be stored. Each emission is compared with it to tell a real
    // change made elsewhere from an emission that repeats what is already held.
    val lastSavedTextState = remember { mutableStateOf("") }
    var lastSavedText by lastSavedTextState
    // The content of the note's latest emission; null until the first one loads the screen.
    var emittedText by remember { mutableStateOf<String?>(null) }
    
    // The observable is remembered per id, so it is made again only when the note id changes;
    // observeAsState gives null until the first value arrives.
    val dbNoteState = remember(id) { vm.observeNote(id) }.observeAsState()
    val dbNote by dbNoteState
    
    // Theme colors
    val kerfColors = LocalKerfColors.current
    val clip = LocalClipboardManager.current
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Filled by the body field's onTextLayout and read by IconOverlay; while it is null, no line
    // icons are drawn.
    val layoutResState = remember { mutableStateOf<TextLayoutResult?>(null) }
    val layoutRes by layoutResState
    val showMenuState = remember { mutableStateOf(false) }

    // A non-null replies string switches the body from the editable field to the per-line view
    // with reply inputs.
    val isReplyMode = dbNote?.replies != null
    // The replies string is parsed again only when it changes; JSONObject throws JSONException if
    // the string is not a JSON object.
    val repliesJson = remember(dbNote?.replies) {
        dbNote?.replies?.let { JSONObject(it) }
    }

    // System back saves the current title and body text before leaving, the same as the arrow
    // button.
    BackHandler {
        vm.updateNote(id, title, textValue.text)
        onBack()
    }

    // Runs on each new dbNote value. Example: text "a" was loaded, nothing has been typed, and "b"
    // is emitted from elsewhere; lastSavedText "a" differs from "b" and the field still equals the
    // last emitted "a", so the field becomes "b".
    LaunchedEffect(dbNote) {
        dbNote?.let { note ->
            if (emittedText == null) {
                // Only the first emission sets the title; later emissions never refresh it.
                title = note.title
                textValue = TextFieldValue(note.content)
                lastSavedText = note.content
            } else if (note.content != lastSavedText && textValue.text == emittedText) {
                // A change made elsewhere is taken only while nothing typed since the last emission
                // waits to be saved; an earlier save that lands late is not put back over it.
                if (textValue.text != note.content) {
                    // copy keeps the current selection and composition instead of resetting the
                    // cursor to the start.
                    textValue = textValue.copy(text = note.content)
                }
                lastSavedText = note.content
            }
            // Recorded on every emission, including ignored ones, so the next emission can check
            // whether the field was edited since this one.
            emittedText = note.content
        }
    }

    Scaffold(
        topBar = { 
            Column {
                // The actions get the same State objects as the body, so actions run from the top
                // bar act on the live title and text.
                TopAppBar(
                    title = { KerfAppTitle() },
                    navigationIcon = { EditScreenNavigation(vm, id, onBack, title, textValue) },
                    actions = {
                        EditScreenTopBarContent(
                            clip, vm, id, textValueState, context, titleState, kerfColors, showMenuState,
                            isReplyMode, dbNoteState, lastSavedTextState, onBack
                        )(this)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = kerfColors.appTopbar)
                )
                // The title field and a right-aligned counter row share one Box; the field's 48dp
                // end padding reserves room for that row.
                Box(modifier = Modifier.fillMaxWidth().background(kerfColors.noteHeader)) {
                    // Title edits go through EditScreenTitleChanged, which also receives the text
                    // state along with the view model and id.
                    TextField(
                        value = title,
                        onValueChange = EditScreenTitleChanged(vm, id, titleState, textValueState),
                        modifier = Modifier.fillMaxWidth().padding(end = 48.dp),
                        textStyle = LocalTextStyle.current.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = KerfDimens.textSizeTitle, 
                            fontWeight = FontWeight.Bold
                        ),
                        placeholder = { EditScreenTitlePlaceholder() },
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent, 
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent, 
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )
                    
                    // Shows the numbered-item count and the character count of the body; a
                    // 9-character body shows "N / 9", where N comes from
                    // KerfUtils.countNumberedItems.
                    Row(
                        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 18.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Count items only when the text changes
                        val count = remember(textValue.text) { KerfUtils.countNumberedItems(textValue.text) }
                        Text(text = "$count / ${textValue.text.length}", color = MaterialTheme.colorScheme.onPrimary)
                        // The pin icon is drawn only when the stored note is pinned, and never
                        // before the note has loaded.
                        if (dbNote?.isPinned == true) {
                            Icon(
                                imageVector = Icons.Outlined.PushPin, 
                                contentDescription = null, 
                                tint = MaterialTheme.colorScheme.onPrimary, 
                                modifier = Modifier.padding(start = 12.dp).size(20.dp)
                            )
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(top = padding.calculateTopPadding())
            .navigationBarsPadding()
            .imePadding()
        ) {
            // The 100dp bottom padding lets the last lines scroll up above the stats box drawn at
            // the bottom of the same Box.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(bottom = 100.dp)
            ) {
                if (!isReplyMode) {
                    Box(modifier = Modifier.padding(KerfDimens.paddingLarge)) {
                        // The 95dp end padding keeps text clear of the action row IconOverlay
                        // draws at the right, which is 32 + 17 + 32 = 81dp wide.
                        BasicTextField(
                            value = textValue,
                            onValueChange = EditScreenTextChange(
                                vm, id, textValueState, lastSavedTextState, titleState, layoutResState, scope,
                                bringIntoViewRequester
                            ),
                            modifier = Modifier.fillMaxWidth().padding(end = 95.dp).bringIntoViewRequester(bringIntoViewRequester),
                            textStyle = LocalTextStyle.current.copy(
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = KerfDimens.textSizeLarge,
                                lineBreak = LineBreak.Paragraph
                            ),
                            onTextLayout = EditScreenLayoutResultHandler(layoutResState),
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurface)
                        )
                        
                        // Drawn in the same padded Box as the field, so the line tops taken from
                        // layoutRes line up with the field's own lines.
                        IconOverlay(
                            content = textValue.text,
                            res = layoutRes,
                            onOpenUrl = EditScreenUrlOpener(uriHandler),
                            onDeleteLine = EditScreenLineDeleter(vm, id, titleState, textValueState)
                        )
                    }
                } else {
                    // In reply mode the body is not editable; each logical line becomes a Text
                    // row, and only its actions and replies change data.
                    Column(modifier = Modifier.padding(vertical = KerfDimens.paddingLarge)) {
                        // lines() splits on "\n", "\r\n" or "\r", so index matches the logical
                        // line that the delete action removes.
                        val lines = textValue.text.lines()
                        lines.forEachIndexed { index, lineText ->
                            val urlMatch = KerfUtils.urlRegex.find(lineText)
                            // The item pattern is tested on the trimmed line, so leading spaces do
                            // not hide an item number; group 1 holds the number.
                            val itemMatch = KerfUtils.itemRegex.find(lineText.trim())
                            // A number that does not fit in an Int gives null, and that line then
                            // gets neither a delete button nor a reply field.
                            val itemNum = itemMatch?.groupValues?.get(1)?.toIntOrNull()
                            val hasNumber = itemNum != null
                            
                            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = KerfDimens.paddingLarge)) {
                                Text(
                                    text = lineText,
                                    modifier = Modifier.padding(end = 95.dp).heightIn(min = 32.dp),
                                    style = LocalTextStyle.current.copy(
                                        color = MaterialTheme.colorScheme.onSurfaceVariant, 
                                        fontSize = KerfDimens.textSizeLarge,
                                        lineBreak = LineBreak.Paragraph
                                    )
                                )
                                
                                // The action row appears only for lines with a URL or an item
                                // number; the link button is shown only when a URL matched.
                                if (urlMatch != null || hasNumber) {
                                    LineActions(
                                        modifier = Modifier.align(Alignment.TopEnd).offset(y = (-4).dp),
                                        hasUrl = urlMatch != null,
                                        onOpenUrl = EditScreenUrlClickAction(urlMatch, uriHandler),
                                        onDelete = DeleteLineAction(vm, id, index, titleState, textValueState)
                                    )
                                }
                            }
                            
                            // Reply input for numbered items
                            if (hasNumber) {
                                // Replies are looked up by the item number as a string key; a
                                // missing key or a null replies object gives "", which ReplyField
                                // turns into the "N. " prefix.
                                val existingReply = repliesJson?.optString(itemNum.toString(), "") ?: ""
                                ReplyField(
                                    itemNum = itemNum,
                                    initialText = existingReply,
                                    onUpdate = UpdateReplyAction(vm, id, itemNum)
                                )
                            }
                        }
                    }
                }
            }

            // Overlay Stats Box
            dbNote?.let { note ->
                val statsMap = listOf(
                    "Created" to note.createdAt,
                    "Modified" to note.updatedAt,
                    "Shared" to (note.lastShared ?: 0L),
                    "Copied" to (note.lastCopied ?: 0L)
                )
                // Shows the latest of the four times; a missing share or copy time counts as 0.
                // maxBy keeps the first largest value, so with Created 100 and Modified 100 the
                // label is "Created".
                val (label, time) = statsMap.maxBy { it.second }
                
                // The stats box floats bottom-centre over the scrolling content on a 40 percent
                // transparent surface.
                Box(modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 18.dp)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.4f), RoundedCornerShape(11.dp))
                    .padding(horizontal = 20.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = "$label: ${KerfUtils.formatLastSharedDate(time)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                        fontSize = KerfDimens.textSizeSmall
                    )
                }
            }
        }
    }
}

/**
 * The row keeps a 32dp slot for the link button even when no URL is present, so delete buttons
 * stay in one column across lines.
 */
@Composable
fun LineActions(
    modifier: Modifier,
    hasUrl: Boolean,
    onOpenUrl: () -> Unit,
    onDelete: () -> Unit
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        if (hasUrl) {
            IconButton(onClick = onOpenUrl, modifier = Modifier.size(32.dp)) {
                EditScreenLinkIcon()
            }
        } else Spacer(Modifier.size(32.dp))
        Spacer(Modifier.width(17.dp))
        IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
            EditScreenDeleteIcon()
        }
    }
}

/**
 * The prefix "N. " is enforced on every edit, and each change is passed straight to onUpdate.
 */
@Composable
fun ReplyField(
    itemNum: Int,
    initialText: String,
    onUpdate: (String) -> Unit
) {
    // Remembered per item number; a new number starts over from initialText, and an empty saved
    // reply starts as "3. " for item 3.
    var textValue by remember(itemNum) { 
        mutableStateOf(TextFieldValue(if (initialText.isEmpty()) "$itemNum. " else initialText)) 
    }
    // The saved reply that the field last took in; it starts as the field's first text.
    var appliedText by remember(itemNum) { mutableStateOf(textValue.text) }
    
    // Applies outside changes to the reply, but an empty initialText never clears what is typed, and
    // a saved value that lands after newer typing does not replace it.
    LaunchedEffect(initialText) {
        // Example: the field and appliedText both hold "3. a", and "3. ab" arrives from storage,
        // so the field takes it. Had "3. abc" been typed meanwhile, the field no longer equals
        // appliedText and keeps the typing.
        if (textValue.text != initialText && initialText.isNotEmpty() && textValue.text == appliedText) {
            textValue = textValue.copy(text = initialText)
        }
        // An empty initialText leaves appliedText as it was, so a blank emission neither clears
        // the field nor blocks a later update.
        if (initialText.isNotEmpty()) appliedText = initialText
    }

    Box(modifier = Modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.surface)
        .padding(KerfDimens.paddingSmall)
    ) {
        BasicTextField(
            value = textValue,
            onValueChange = { newValue ->
                var updated = newValue
                val prefix = "$itemNum. "
                if (!updated.text.startsWith(prefix)) {
                    // An edit that breaks the prefix resets the whole text to it, with the cursor
                    // after it. For item 3, deleting the space in "3. hi" gives "3.hi", so the
                    // field becomes "3. " and "hi" is dropped.
                    updated = updated.copy(text = prefix, selection = TextRange(prefix.length))
                }
                textValue = updated
                onUpdate(updated.text)
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = KerfDimens.textSizeLarge
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurface)
        )
    }
}

/**
 * Positions action rows over the body field by mapping each logical line's start offset to a
 * visual line in the layout.
 */
@Composable
fun IconOverlay(
    content: String,
    res: TextLayoutResult?,
    onOpenUrl: (String) -> Unit,
    onDeleteLine: (Int) -> Unit
) {
    // Before the field's first layout there are no line positions, so nothing is drawn.
    if (res == null) return
    val density = LocalDensity.current
    val lines = content.lines()
    
    // Character offset in content where the current logical line starts; it must advance for every
    // line, matching or not.
    var currentOffset = 0
    val visualLinesWithIcons = mutableSetOf<Int>()
    
    Box(modifier = Modifier.fillMaxSize()) {
        lines.forEachIndexed { index, lineText ->
            val hasUrl = KerfUtils.urlRegex.find(lineText) != null
            val isItem = KerfUtils.itemRegex.find(lineText.trim()) != null
            
            if (hasUrl || isItem) {
                // Wrapped text can put one logical line on several visual lines; the row goes at
                // the top of the visual line where the logical line begins.
                val visualLineIndex = res.getLineForOffset(currentOffset)
                // At most one action row is placed per visual line; if two logical lines map to
                // the same visual line, only the first gets one.
                if (!visualLinesWithIcons.contains(visualLineIndex)) {
                    visualLinesWithIcons.add(visualLineIndex)
                    // The line top is in pixels and is turned into dp through the current density;
                    // the row is then raised 4dp.
                    val top = with(density) { res.getLineTop(visualLineIndex).toDp() }
                    
                    LineActions(
                        modifier = Modifier.align(Alignment.TopEnd).offset(y = top - 4.dp),
                        hasUrl = hasUrl,
                        onOpenUrl = { 
                            KerfUtils.urlRegex.find(lineText)?.value?.let { onOpenUrl(it) }
                        },
                        onDelete = { onDeleteLine(index) }
                    )
                }
            }
            // Skips the separator that lines() strips, "\n" or a two-character "\r\n", so
            // currentOffset stays the start of each logical line. For "ab\ncd" the second line
            // starts at 2 + 1 = 3.
            currentOffset += lineText.length + if (content.startsWith("\r\n", currentOffset + lineText.length)) 2 else 1
        }
    }
}

/** Back arrow: saves the title and text right away, then leaves. */
@Composable
fun EditScreenNavigation(vm: NoteViewModel, id: Int, onBack: () -> Unit, title: String, textValue: TextFieldValue) {
    // Saves the title and text captured at the last composition, then leaves.
    IconButton(onClick = { vm.updateNote(id, title, textValue.text); onBack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}

@Composable
fun EditScreenTitlePlaceholder() {
    // Shown by the title TextField only while the title is empty, at half-opacity text colour.
    Text("Title", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
}

@Composable
fun EditScreenLinkIcon() {
    // The content description gives screen readers a label for the link button.
    Icon(Icons.Default.Link, "Open link", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun EditScreenDeleteIcon() {
    // The content description gives screen readers a label for the delete-line button.
    Icon(Icons.Default.Delete, "Delete line", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}
