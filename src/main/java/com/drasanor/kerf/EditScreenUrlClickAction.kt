/*
 * Opens the matched text through the UriHandler when a match exists; a null match does nothing,
 * and any exception from opening is swallowed.
 */
package com.drasanor.kerf

import androidx.compose.ui.platform.UriHandler

/** Opens the matched URL, if any, ignoring failures. */
internal class EditScreenUrlClickAction(
    private val urlMatch: MatchResult?,
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        urlMatch?.let {
            try {
                uriHandler.openUri(it.value)
            } catch (_: Exception) {
            }
        }
    }
}
