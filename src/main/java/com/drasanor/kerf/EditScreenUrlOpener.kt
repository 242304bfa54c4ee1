/*
 * Passes a URL string straight to the UriHandler and swallows any exception, so a failed open does
 * nothing visible.
 */
package com.drasanor.kerf

import androidx.compose.ui.platform.UriHandler

/** Opens a URL, ignoring failures. */
internal class EditScreenUrlOpener(
    private val uriHandler: UriHandler,
) : (String) -> Unit {
    override fun invoke(url: String) {
        try {
            uriHandler.openUri(url)
        } catch (_: Exception) {
        }
    }
}
