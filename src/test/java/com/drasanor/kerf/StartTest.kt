/*
 * Launches MainActivity as the launcher would, checks the home screen's title, card and new-note
 * icon, and checks that a stale .kerf export in the cache is gone. The window is then drawn into a
 * bitmap and saved.
 */
package com.drasanor.kerf

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Starts the app as a launcher would; also writes target/home.png, a picture of the home screen. */
@RunWith(AndroidJUnit4::class)
class StartTest : KerfTest() {
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun opensHomeScreenAndClearsOldExports() {
        // A leftover export in the cache folder, which the launch should delete.
        val oldExport = File(app.cacheDir, "Old_list.kerf").apply { writeText("1. a") }
        insert(Note(title = "Groceries", content = "1. milk\n2. eggs"))
        // use closes the scenario once the check ends, even on failure.
        ActivityScenario.launch(MainActivity::class.java).use { scenario -> opensHomeScreen(scenario) }
        assertFalse(oldExport.exists())
    }

    private fun opensHomeScreen(scenario: ActivityScenario<MainActivity>) {
        rule.waitUntil(5000) { rule.onAllNodesWithText("Groceries").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Kerf").assertExists()
        rule.onNodeWithContentDescription("New note").assertExists()

        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the laid-out window size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Resolved against the working directory of the test run.
            val png = File("target/home.png").absoluteFile
            // PNG is lossless, so the quality argument does not change the output.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Home screen: $png")
        }
    }
}
