/*
 * Robolectric tests of the feature-availability check and of failing pending results. run installs
 * Play services at a given version and binds a fake service that offers one feature. A fresh
 * wrapper's check must stay pending until the main looper runs, then end with true, false, or
 * status 17 when nothing is installed. pending shows that notifyPendingResults with false fails
 * only entries mapped to true, while with true it fails every entry, each with status 8.
 */
package ir.tapsell.plus

import android.content.ComponentName
import android.content.pm.PackageInfo
import android.os.Looper
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import host.PlayServicesService
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

private class P : BasePendingResult<Status>(Looper.getMainLooper()) { override fun createFailedResult(s: Status) = s }
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    val app = RuntimeEnvironment.getApplication()
    fun idle() = Shadows.shadowOf(Looper.getMainLooper()).idle()
    /**
     * The status code of a task's StatusException, or null if the task did not fail that way.
     */
    fun code(t: Any) = ((t as PendingTask).exception as? StatusException)?.status?.statusCode
    /**
     * Clears the singleton, so a binding left by an earlier test is not reused.
     */
    init { CallbackAdapter.instance = null }
    fun run(v: Long = 212800000, f: Feature = Features.REQUIRED): PendingTask {
        // v = 0 skips the install, to simulate missing Play services.
        if (v > 0) Shadows.shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PLAY_SERVICES; longVersionCode = v })
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(PLAY_SERVICES, "x"), PlayServicesService(listOf(f)))
        // The task is checked before idling, because the bind completes only on the main looper.
        return MultiTypeWrapper(app).also { idle() }.checkFeatureAvailability().also { assertFalse(it.isComplete); idle() }
    }
    @Test fun missing() = assertEquals(17, code(run(0)))
    @Test fun offered() = assertEquals(true, run().result)
    @Test fun absent() = assertEquals(false, run(f = Feature("x", 1)).result)
    @Test fun pending() {
        val w = MultiTypeWrapper(16)
        val m = mapOf(P() to true, P() to false, TaskSource() to true, TaskSource() to false)
        // P results go into primary's map and TaskSource tasks into secondary's, each with its
        // flag.
        for ((k, v) in m) ((if (k is P) w.primary else w.secondary) as MutableMap<Any, Any>)[k] = v
        for (f in listOf(false, true)) {
            w.notifyPendingResults(f, Status(8))
            for ((k, v) in m) assertEquals(f || v, if (k is P) k.isReady else code(k) == 8)
        }
    }
}
