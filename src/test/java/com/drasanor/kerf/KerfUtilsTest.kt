/*
 * Calls KerfUtils directly, with no screen, to check list editing, item counting, date formatting,
 * reply sharing and cache cleanup.
 */
package com.drasanor.kerf

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class KerfUtilsTest : KerfTest() {
    @Test
    fun deleteAndReindexDropsLineAndFollowingBlankAndRenumbers() {
        assertEquals("1. b\ntext\n2. c", KerfUtils.deleteAndReindex("1. a\n\n  2. b\ntext\n3.c", 0))
        // An index past the last line leaves the text unchanged.
        assertEquals("1. a", KerfUtils.deleteAndReindex("1. a", 5))
        // 1. a and 12.b count, even without a space after the dot; the line x does not.
        assertEquals(2, KerfUtils.countNumberedItems("1. a\n x\n 12.b"))
    }

    @Test
    fun lastSharedDateCountsDaysFromMarch20() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // UTC and a US locale fix the clock and month names in the expected strings.
        Locale.setDefault(Locale.US)
        fun at(year: Int, month: Int, day: Int, hour: Int) =
            Calendar.getInstance().apply { clear(); set(year, month, day, hour, 5) }.timeInMillis
        assertEquals("n/a", KerfUtils.formatLastSharedDate(null))
        assertEquals("n/a", KerfUtils.formatLastSharedDate(0L))
        // 20 March is day 1 of the year counted from it, shown as 25.
        assertEquals("00:05 1 25 (20 Mar 25)", KerfUtils.formatLastSharedDate(at(2025, Calendar.MARCH, 20, 0)))
        // 10 February falls before 20 March, so counting starts 20 Mar 2024: 327 whole days later
        // plus one gives 328, and the year shows as 24.
        assertEquals("12:05 328 24 (10 Feb 25)", KerfUtils.formatLastSharedDate(at(2025, Calendar.FEBRUARY, 10, 12)))
    }

    @Test
    fun sharedRepliesAreSortedByNumberUnderTheTitle() {
        val activity = activity()
        // Keys sort as numbers, 1, 9, 10, not as text, and the value nine, which has no number, is
        // sent as 9. nine.
        KerfUtils.shareReplies(activity, "Trip", """{"10":"10. ten","9":"nine","1":"1. one"}""")
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Trip\n1. one\n9. nine\n10. ten", sent.getStringExtra(Intent.EXTRA_TEXT))
        KerfUtils.shareReplies(activity, "Trip", null)
        // Null replies start nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cleanupCacheRemovesOnlyKerfExports() {
        val export = File(app.cacheDir, "a.kerf").apply { writeText("1. a") }
        val other = File(app.cacheDir, "a.txt").apply { writeText("x") }
        KerfUtils.cleanupCache(app)
        // Only the .kerf file is deleted; the .txt file stays.
        assertEquals(false to true, export.exists() to other.exists())
    }
}
