/*
 * Checks that Worker.execute loads the worker's source and returns it, and that a second execute
 * on the same worker throws IllegalStateException because the source can load only once.
 */
package app.worker

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkerTest {
    @Test
    fun executeReturnsTheLoadedSourceAndAFailedLoadNoResult() {
        val worker = Worker()
        val result = runBlocking { worker.execute() }
        assertSame(worker.source, result.value)
        assertTrue(result.value.loaded)
        // The source loads once: loading it again throws, and execute returns nothing.
        assertThrows(IllegalStateException::class.java) { runBlocking { worker.execute() } }
    }
}
