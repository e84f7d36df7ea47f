/*
 * Each execute call loads the worker's single Source, then returns that same instance wrapped in a
 * SuspendResult.
 */
package app.worker

import source.Source
import result.SuspendResult

class Worker {
    val source: Source = Source()

    suspend fun execute(): SuspendResult<Source> {
        source.load()
        return SuspendResult(source)
    }
}
