/*
 * A small task model for asking the Play services service whether features are offered.
 * ApiClient.doCall creates a fresh PendingTask and runs the call's RemoteCallAction on it. That
 * action completes the task from the FeatureService held by the CallbackAdapter singleton, or
 * fails it with API_NOT_CONNECTED when no service is bound. A ContinuationListener added to a task
 * runs on its executor once the task completes, and completes its own result task through
 * Holder.then. Availability separately compares the installed Play services version with a
 * minimum.
 */
package ir.tapsell.plus

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.ArrayDeque
import java.util.concurrent.Executor

const val PLAY_SERVICES = "com.google.android.gms"

/** A task that completes once, with a result or an exception, and then runs its listeners. */
class PendingTask {
    /**
     * Listeners wait here until the task completes. flushListeners then runs them in order and
     * empties the list.
     */
    val listeners = ArrayList<ContinuationListener>()
    var isComplete = false
        private set
    var result: Any? = null
        private set
    var exception: Exception? = null
        private set

    fun succeed(value: Any?) = complete(value, null)

    fun fail(exception: Exception) = complete(null, exception)

    /**
     * Unlike fail, this does nothing on a task that is already complete, instead of throwing.
     */
    fun failWith(exception: Exception) {
        if (!isComplete) fail(exception)
    }

    @Synchronized
    private fun complete(value: Any?, error: Exception?) {
        // A second succeed or fail throws IllegalStateException. A task's outcome is set exactly
        // once.
        check(!isComplete) { "Task is already complete" }
        result = value
        exception = error
        // isComplete is set before flushing, because flushListeners returns early while it is
        // false.
        isComplete = true
        flushListeners()
    }

    @Synchronized
    fun flushListeners() {
        if (!isComplete) return
        listeners.forEach { it.onComplete(this) }
        listeners.clear()
    }
}

typealias TaskSource = PendingTask

class StatusException(val status: Status) : Exception(status.toString())

/** Once a task completes, on [executor], completes [result] with what [continuation] makes of it, or fails it. */
class ContinuationListener(val executor: Executor, val continuation: Holder, val result: PendingTask) {
    /**
     * The work is posted to the executor, never run inline. If the source task failed, Holder.then
     * rethrows its exception and result fails with that same exception.
     */
    fun onComplete(task: PendingTask) = executor.execute {
        try {
            result.succeed(continuation.then(task))
        } catch (e: Exception) {
            result.fail(e)
        }
    }
}

/** Two roles: `Holder(owner)` continues a task with its answer or its failure; `Holder(2)` is a pool of released entries in [queue]. */
class Holder(val owner: Any?) {
    val queue: Any = ArrayDeque<Any>()

    /**
     * Rethrows the task's exception if there is one; otherwise it returns the result, which may be
     * null.
     */
    fun then(task: PendingTask): Any? = task.exception?.let { throw it } ?: task.result
}

object MainExecutors {
    /**
     * Each execute posts to the main looper through a new Handler, so the work runs on a later
     * loop pass.
     */
    val main = Executor { Handler(Looper.getMainLooper()).post(it) }
}

/** The Play services service, as own code reaches it: whether it offers all the features asked for. */
interface FeatureService {
    fun offers(features: Array<Feature>): Boolean

    companion object {
        /**
         * This resolves to "com.google.android.gms.common.service.START".
         */
        const val ACTION = "$PLAY_SERVICES.common.service.START"
    }
}

object Features {
    /**
     * The feature that the availability check asks for by default, at version 1.
     */
    val REQUIRED = Feature("feature_availability", 1L)
}

class ClientOptions {
    companion object {
        val DEFAULT = ClientOptions()
    }
}

/** 0 when Play services is installed at [minVersion] or above, else 1 (missing) or 2 (too old). */
class Availability {
    /**
     * For example, minVersion 100 with version 99 installed gives 2. longVersionCode needs API 28
     * or later.
     */
    fun check(context: Context, minVersion: Int) = try {
        if (context.packageManager.getPackageInfo(PLAY_SERVICES, 0).longVersionCode >= minVersion) 0 else 2
    } catch (e: PackageManager.NameNotFoundException) {
        1
    }
}

class ApiClient(context: Context, val options: ClientOptions) {
    /**
     * The application context is kept, not the caller's.
     */
    val context: Context = context.applicationContext
    val availability = Availability()

    /**
     * Precondition: call.builder.call must already be set. The task is returned after the action
     * has run, so it may already be complete.
     */
    fun doCall(method: Int, call: ApiCall) = TaskSource().also { call.builder.call!!.run(call, it) }
}

class CallBuilder(val mode: Int) {
    var call: RemoteCallAction? = null
}

class ApiCall(val builder: CallBuilder, val features: Array<Feature>, val autoResolve: Boolean, val methodKey: Int)

/** Asks the Play services service whether the call's features are offered. */
class RemoteCallAction(val client: ApiClient) {
    fun run(call: ApiCall, source: TaskSource) {
        // While the singleton or its service is null, the task fails with API_NOT_CONNECTED,
        // status code 17.
        val service = CallbackAdapter.instance?.service ?: return source.fail(StatusException(Status(CommonStatusCodes.API_NOT_CONNECTED, null)))
        // Completes with true only if the service offers every requested feature.
        source.succeed(service.offers(call.features))
    }
}
