package com.drasanor.kerf

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Each test gets its own database; helpers read it and wait for the app's coroutines. */
abstract class KerfTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val dao: NoteDao get() = AppDb.getDatabase(app).dao()

    // Ordered before any activity rule, so the app opens this test's database too.
    @get:Rule(order = 0)
    val freshDatabase = object : ExternalResource() {
        override fun before() {
            AppDb.instance = null
        }
    }

    fun insert(note: Note): Int = runBlocking { dao.insert(note).toInt() }

    fun note(id: Int): Note? = runBlocking { dao.getById(id) }

    fun notes(): List<Note> = runBlocking { dao.getAll().first() }

    /** Gives the app's pending work time to land, for checks that nothing changed. */
    fun settle() {
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** Runs the main looper until [done] holds, as the view model's work hops between threads. */
    fun <T : Any> waitFor(read: () -> T?, done: (T) -> Boolean = { true }): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { if (done(it)) return it }
            Thread.sleep(10)
        }
        fail("condition not reached: ${read()}")
        throw IllegalStateException()
    }
}
