/*
 * Shares plain text through the system chooser as a text/plain ACTION_SEND intent; shareReplies
 * sends its formatted replies here.
 */
@file:JvmName("KerfUtilsKt")

package com.drasanor.kerf

import android.content.Context
import android.content.Intent

fun shareNote(context: Context, content: String) {
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, content)
    }
    context.startActivity(Intent.createChooser(shareIntent, "Share List"))
}
