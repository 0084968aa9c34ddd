/*
 * Collector plumbing over suspend functions. DataStoreFlow feeds each Preferences snapshot of a
 * DataStore to a collector. KeyMappingCollector narrows every snapshot to a single key's value,
 * and SafeValueCollector passes values on until it is released.
 */
package ir.tapsell.plus

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlin.coroutines.CoroutineContext

fun interface ValueCollector {
    suspend fun emit(value: Any?)
}

interface ValueFlow {
    suspend fun collect(collector: ValueCollector)
}

/** Forwards a flow's start-action values to [collector] until [releaseIntercepted] ends its use. */
class SafeValueCollector(private val collector: ValueCollector, private val collectContext: CoroutineContext) : ValueCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        // Once releaseIntercepted has run, any further emit throws IllegalStateException instead
        // of reaching the collector.
        check(!released) { "Emission after the start action has finished" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}

/** Emits the value of [key] in each `Preferences` it is given. */
class KeyMappingCollector(
    private val collector: ValueCollector,
    private val key: Preferences.Key<*>,
    private val mode: Int,
) : ValueCollector {
    override suspend fun emit(value: Any?) {
        // The value must be a Preferences instance. A missing key emits null.
        collector.emit((value as Preferences)[key])
    }
}

class DataStoreFlow(private val dataStore: DataStore<Preferences>) : ValueFlow {
    override suspend fun collect(collector: ValueCollector) {
        // Suspends for as long as the DataStore keeps emitting snapshots.
        dataStore.data.collect { collector.emit(it) }
    }
}
