/*
 * Builds the app's theme from color resources, choosing dark or light values from one flag that
 * defaults to the system setting. That flag selects two parallel sets: the app's own KerfColors
 * and a Material3 color scheme. After each composition, outside layout previews, it sets the
 * hosting activity's system bars to edge-to-edge. Content then runs inside both LocalKerfColors
 * and MaterialTheme, so it can read either set. LocalKerfColors defaults to null, so reading it
 * outside KerfTheme yields null.
 */
package com.drasanor.kerf

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource

/** Access via LocalKerfColors.current.property */
val LocalKerfColors = staticCompositionLocalOf<KerfColors?> { null }

/**
 * Call once near the root; nested calls override both the Material scheme and LocalKerfColors for
 * their subtree.
 */
@Composable
fun KerfTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The dark and light branches must list the same seven properties so each field has a value in
    // both modes.
    val kerfColors = if (darkTheme) {
        KerfColors(
            topBarBackground = colorResource(id = R.color.app_topbar_dark),
            headerBackground = colorResource(id = R.color.note_header_main_dark),
            headerBackDropBackground = colorResource(id = R.color.note_header_dark),
            alertBackground = colorResource(id = R.color.alert_background_dark),
            alertTextColor = colorResource(id = R.color.alert_text_dark),
            menuContentBackground = colorResource(id = R.color.menu_background_dark),
            menuContentTextColor = colorResource(id = R.color.menu_text_dark),
        )
    } else {
        KerfColors(
            topBarBackground = colorResource(id = R.color.app_topbar),
            headerBackground = colorResource(id = R.color.note_header_main),
            headerBackDropBackground = colorResource(id = R.color.note_header),
            alertBackground = colorResource(id = R.color.alert_background),
            alertTextColor = colorResource(id = R.color.alert_text),
            menuContentBackground = colorResource(id = R.color.menu_background),
            menuContentTextColor = colorResource(id = R.color.menu_text),
        )
    }

    // Several Material roles share one resource: on-background, on-surface and on-surface-variant
    // all map to the note content text color.
    val colors = if (darkTheme) {
        darkColorScheme(
            primary = colorResource(id = R.color.primary_brand_dark),
            onPrimary = colorResource(id = R.color.note_title_text_dark),
            background = colorResource(id = R.color.app_background_dark),
            onBackground = colorResource(id = R.color.note_content_text_dark),
            surface = colorResource(id = R.color.note_background_dark),
            onSurface = colorResource(id = R.color.note_content_text_dark),
            surfaceVariant = colorResource(id = R.color.note_background_dark),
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
            surfaceVariant = colorResource(id = R.color.note_background),
            onSurfaceVariant = colorResource(id = R.color.note_content_text)
        )
    }

    val view = LocalView.current
    // Layout previews run in edit mode without a real activity, so the activity cast and system
    // bar setup are skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so a change to darkTheme reapplies
        // the bar style.
        SideEffect {
            // Requires the view's context to be a ComponentActivity itself; any other context
            // makes this cast throw.
            val activity = view.context as ComponentActivity
            // The trailing lambda decides dark mode for the bars, so they follow the darkTheme
            // argument rather than the system setting.
            activity.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.auto(
                    Color.Transparent.hashCode(),
                    Color.Transparent.hashCode()
                ) { darkTheme },
            )
        }
    }

    // The provider wraps MaterialTheme, so content sees both the custom colors and the Material
    // scheme.
    CompositionLocalProvider(LocalKerfColors provides kerfColors) {
        MaterialTheme(
            colorScheme = colors,
            content = content
        )
    }
}
