/*
 * Shared base for the Robolectric tests: it exposes the application and a NoteDao, resets the
 * shared AppDb and FileProvider's cached roots before each test, and gives blocking reads plus two
 * waits that drive the main looper. Subclasses put their activity or compose rule at order 1, so
 * it starts after the reset.
 */
package com.drasanor.kerf

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.concurrent.thread

/**
 * Each test gets its own database; helpers read it and wait for the app's coroutines. Native
 * graphics: with the legacy mode, Compose never gets idle over the note cards.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class KerfTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Fetched on each use, so it always follows the instance that freshDatabase rebuilt.
     */
    val dao: NoteDao get() = AppDb.getDatabase(app).dao()

    // Ordered before any activity rule, so the app opens this test's database too.
    @get:Rule(order = 0)
    val freshDatabase = object : ExternalResource() {
        // Runs before every test, ahead of any rule with a higher order.
        override fun before() {
            // Robolectric keeps the rows across its per-test data folders, so they are cleared.
            AppDb.instance = null
            // Building and clearing happen on a joined worker thread, away from the test's main
            // thread.
            thread { AppDb.getDatabase(app).clearAllTables() }.join()
            // FileProvider keeps the first test's cache folder as its root; each test has its own.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .let { (it.get(null) as HashMap<*, *>).clear() }
        }
    }

    /** A plain activity, for code that starts activities from an activity's context. */
    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Returns Room's generated row id, narrowed to Int.
     */
    fun insert(note: Note): Int = runBlocking { dao.insert(note).toInt() }

    fun note(id: Int): Note? = runBlocking { dao.getById(id) }

    /**
     * Takes one emission, in the DAO's pinned-then-newest order.
     */
    fun notes(): List<Note> = runBlocking { dao.getAll().first() }

    /** Gives the app's pending work time to land, for checks that nothing changed. */
    fun settle() {
        // 30 rounds of 10 ms give roughly 300 ms for background work to post back.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** Runs the main looper until [done] holds, as the view model's work hops between threads. */
    fun <T : Any> waitFor(read: () -> T?, done: (T) -> Boolean = { true }): T {
        // At most 300 rounds of 10 ms, about 3 seconds of waiting.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            // A null read or an unmet condition keeps polling; the first value that passes is
            // returned.
            read()?.let { if (done(it)) return it }
            Thread.sleep(10)
        }
        fail("condition not reached: ${read()}")
        // Never reached, since fail throws; it only satisfies the return type T.
        throw IllegalStateException()
    }
}
