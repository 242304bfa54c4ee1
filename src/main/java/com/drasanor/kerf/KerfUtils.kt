/*
 * Helpers for numbered text lists: renumbering after a deletion, counting entries, exporting and
 * importing lists as .kerf files, sharing a JSON map of replies, and formatting a timestamp
 * against a yearly cycle that starts on 20 March. Entries count as numbered only when the trimmed
 * line matches itemRegex, so counting and renumbering agree. Export writes into cacheDir, which
 * cleanupCache later clears of .kerf files. Import rebuilds a title by undoing the export's
 * underscore substitution.
 */
package com.drasanor.kerf

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONObject

object KerfUtils {
    const val DEFAULT_PREFIX = "1. "

    val urlRegex = Regex("(https?://\\S+)")
    /**
     * Anchored at the start and needs a dot right after the digits, so "12. x" and "12.x" match
     * but "12) x" does not; callers trim first so indentation never blocks a match.
     */
    val itemRegex = Regex("^(\\d+)\\.")

    /**
     * Deletes a line and renumbers all numbered entries sequentially.
     * A blank line directly following the deleted line is removed as well.
     */
    fun deleteAndReindex(content: String, lineIndex: Int): String {
        val lines = content.lines().toMutableList()
        if (lineIndex !in lines.indices) return content

        // 1. Delete the intended line
        lines.removeAt(lineIndex)

        // 2. If the next line is blank, delete it too
        if (lineIndex < lines.size && lines[lineIndex].isBlank()) {
            lines.removeAt(lineIndex)
        }

        // 3. Reindex everything sequentially
        var currentNum = 1
        // Example: deleting index 0 of "1. a", "", "2. b", "note", "3. c" also drops the blank
        // line, then yields "1. b", "note", "2. c".
        return lines.joinToString("\n") { line ->
            if (itemRegex.find(line.trim()) != null) {
                // Remove the old number and apply new sequential one
                val cleanLine = line.trim().replaceFirst(itemRegex, "").trim()
                "${currentNum++}. $cleanLine"
            } else {
                line
            }
        }
    }

    fun countNumberedItems(content: String): Int {
        return content.lines().count { itemRegex.find(it.trim()) != null }
    }

    fun cleanupCache(context: Context) {
        try {
            // Only .kerf files, the kind export creates, are deleted; a null listing or any
            // failure is ignored.
            context.cacheDir.listFiles { _, name -> name.endsWith(".kerf") }?.forEach { it.delete() }
        } catch (_: Exception) {}
    }

    fun exportNoteAsKerfFile(context: Context, title: String, content: String) {
        try {
            val safeTitle = if (title.isBlank()) "Untitled" else title
            // Spaces, and path separators that would leave cacheDir, become underscores here;
            // importNoteFromUri turns underscores back into spaces.
            val fileName = "${safeTitle.replace(" ", "_").replace("/", "_")}.kerf"
            val tempFile = File(context.cacheDir, fileName)
            tempFile.writeText(content)
            // getUriForFile throws unless a FileProvider is registered under this authority; the
            // catch below swallows that and no chooser appears.
            val contentUri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", tempFile
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, contentUri)
                // Without this grant the receiving app could not read the cache file behind the
                // content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, "Export Kerf List"))
        } catch (_: Exception) {}
    }

    fun shareReplies(context: Context, title: String, repliesRaw: String?) {
        if (repliesRaw == null) return
        val repliesJson = JSONObject(repliesRaw)

        val sortedKeys = mutableListOf<Int>()
        val keys = repliesJson.keys()
        while (keys.hasNext()) {
            // Keys become integers so the sort is numeric, putting 10 after 2; a non-integer key
            // makes toInt throw, and that reaches the caller uncaught.
            sortedKeys.add(keys.next().toInt())
        }
        sortedKeys.sort()

        val formattedLines = sortedKeys.joinToString("\n") { k ->
            val item = repliesJson.getString(k.toString())
            // Example: {"2":"b","1":"1. a"} yields "1. a\n2. b"; an item already carrying its own
            // prefix is kept as is.
            if (item.startsWith("$k. ")) item else "$k. $item"
        }

        if (formattedLines.isNotBlank()) {
            val finalContent = if (title.isNotBlank()) "$title\n$formattedLines" else formattedLines
            shareNote(context, finalContent)
        }
    }

    fun importNoteFromUri(context: Context, uri: Uri): Pair<String, String>? {
        return try {
            val contentResolver = context.contentResolver
            // Uses the provider's display name when it has one, otherwise "Imported List"; a null
            // stream or any exception makes the result null.
            val fileName = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
            } ?: "Imported List"

            val title = fileName.removeSuffix(".kerf").replace("_", " ")
            val content = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            if (content != null) title to content else null
        } catch (_: Exception) {
            null
        }
    }

    fun formatLastSharedDate(timestamp: Long?): String {
        if (timestamp == null || timestamp == 0L) return "n/a"

        val cal = Calendar.getInstance()
        cal.timeInMillis = timestamp
        val gYear = cal.get(Calendar.YEAR)
        // MONTH is zero-based, so 2 is March; dates before 20 March belong to the cycle that began
        // in the previous year.
        val isPastCycleStart = cal.get(Calendar.MONTH) > 2 ||
                (cal.get(Calendar.MONTH) == 2 && cal.get(Calendar.DAY_OF_MONTH) >= 20)
        val cycleStartYear = if (isPastCycleStart) gYear else gYear - 1
        val altYearStr = (cycleStartYear % 100).toString()

        val cycleStart = Calendar.getInstance().apply {
            set(Calendar.YEAR, cycleStartYear)
            set(Calendar.MONTH, 2)
            set(Calendar.DAY_OF_MONTH, 20)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Wall-clock difference, so a daylight saving shift in between neither cuts nor adds an hour.
        val zone = cal.timeZone
        val diff = timestamp + zone.getOffset(timestamp) - cycleStart.timeInMillis - zone.getOffset(cycleStart.timeInMillis)
        // Example: 5 April 2024 is 16 days after 20 March 2024, giving day 17 with year text "24";
        // 10 February 2024 falls in the cycle starting 20 March 2023, with year text "23".
        val altDayOfYear = TimeUnit.MILLISECONDS.toDays(diff) + 1
        val timePart = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))
        val gDate = SimpleDateFormat("d MMM yy", Locale.getDefault()).format(Date(timestamp))

        return "$timePart $altDayOfYear $altYearStr ($gDate)"
    }
}
