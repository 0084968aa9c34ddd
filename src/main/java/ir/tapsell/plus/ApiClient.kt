package ir.tapsell.plus

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Status
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** A task that completes once, with a result or an exception, and then runs its listeners. */
class PendingTask {
    @JvmField
    val listeners = ArrayList<ContinuationListener>()
    var isComplete = false
        private set
    var result: Any? = null
        private set
    var exception: Exception? = null
        private set

    fun succeed(value: Any?) = complete(value, null)

    fun fail(exception: Exception) = complete(null, exception)

    /** Fails the task unless it is already complete. */
    fun failWith(exception: Exception) {
        synchronized(this) { if (isComplete) return }
        fail(exception)
    }

    private fun complete(value: Any?, error: Exception?) {
        synchronized(this) {
            check(!isComplete) { "Task is already complete" }
            result = value
            exception = error
            isComplete = true
        }
        flushListeners()
    }

    /** Runs and drops the listeners, once the task is complete. */
    fun flushListeners() {
        val ready = synchronized(this) {
            if (!isComplete) return
            ArrayList(listeners).also { listeners.clear() }
        }
        ready.forEach { it.onComplete(this) }
    }
}

/** The side of a [PendingTask] that completes it. */
typealias TaskSource = PendingTask

/** A Play services [Status] as an exception. */
class StatusException(@JvmField val status: Status) : Exception(status.toString())

/** Once a task completes, on [executor], completes [result] with what [continuation] makes of it, or fails it. */
class ContinuationListener(
    private val executor: Executor,
    private val continuation: Holder,
    private val result: PendingTask,
) {
    fun onComplete(task: PendingTask) {
        executor.execute {
            try {
                result.succeed(continuation.then(task))
            } catch (e: Exception) {
                result.fail(e)
            }
        }
    }
}

/**
 * Two roles. `Holder(owner)` continues a finished task with its answer, or rethrows its failure;
 * `Holder(2)` is a pool whose [queue] keeps released entries.
 */
class Holder(private val owner: Any?) {
    @JvmField
    val queue: Any = ArrayDeque<Any>()

    fun then(task: PendingTask): Any? = task.exception?.let { throw it } ?: task.result
}

object MainExecutors {
    @JvmField
    val main: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}

/** The Play services service as own code sees it: which of the requested features it offers. */
interface FeatureService {
    fun offers(features: Array<Feature>): Boolean

    companion object {
        const val ACTION = "com.google.android.gms.common.service.START"
    }
}

object Features {
    @JvmField
    val REQUIRED = Feature("feature_availability", 1L)
}

class ClientOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT = ClientOptions()
    }
}

/** Tells whether Play services is installed at a version: 0 when it is, else a non-zero code. */
class Availability {
    fun check(context: Context, minVersion: Int): Int = try {
        val info = context.packageManager.getPackageInfo(ApiClient.PLAY_SERVICES_PACKAGE, 0)
        if (info.longVersionCode >= minVersion) 0 else SERVICE_VERSION_UPDATE_REQUIRED
    } catch (e: PackageManager.NameNotFoundException) {
        SERVICE_MISSING
    }

    companion object {
        const val SERVICE_MISSING = 1
        const val SERVICE_VERSION_UPDATE_REQUIRED = 2
    }
}

class ApiClient(context: Context, @JvmField val options: ClientOptions) {
    @JvmField
    val context: Context = context.applicationContext

    @JvmField
    val availability = Availability()

    /** Runs [call]'s action with a new source and returns its task. */
    fun doCall(method: Int, call: ApiCall): PendingTask {
        val source = TaskSource()
        call.builder.call!!.run(call, source)
        return source
    }

    companion object {
        const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"
    }
}

class CallBuilder(@JvmField val mode: Int) {
    @JvmField
    var call: RemoteCallAction? = null
}

class ApiCall(
    @JvmField val builder: CallBuilder,
    @JvmField val features: Array<Feature>,
    @JvmField val autoResolve: Boolean,
    @JvmField val methodKey: Int,
)

/** Asks the Play services service whether the call's features are offered; fails with status 17 while it is not connected. */
class RemoteCallAction(private val client: ApiClient) {
    fun run(call: ApiCall, source: TaskSource) {
        val service = CallbackAdapter.instance?.service
        if (service == null) {
            source.failWith(StatusException(Status(17, null)))
            return
        }
        try {
            source.succeed(service.offers(call.features))
        } catch (e: RuntimeException) {
            source.failWith(e)
        }
    }
}
