/*
 * Robolectric tests of ad-network startup. A local AdServer serves a network list for app id "id".
 * Building the wrapper with an app id starts TAPSELL with that id and an empty key, then the
 * listed networks. The raw list is cached, so a later start works from the cache alone. An unknown
 * id or an unreadable cache starts only TAPSELL and leaves the stored value untouched.
 */
package ir.tapsell.plus

import host.AdServer
import ir.tapsell.plus.model.AdNetworkEnum.*
import ir.tapsell.plus.model.AdNetworkParamsModel as P
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdNetworkStartupTest {
    val app = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("ads_preferences", 0)
    val key = "PREF_AD_NETWORK_CONFIG"
    val list = """{"adNets":[{"adNetwork":"ADMOB","params":{"appId":"a","appKey":"k"}},{"adNetwork":"VUNGLE","params":{"appId":"v","appKey":"w"}}]}"""
    /**
     * The singleton map outlives each test, so it is cleared here.
     */
    val on = AdNetworkInitializer.getInstance().started.apply { clear() }
    /**
     * The server's base URL is published as the adserver.base system property.
     */
    val srv = AdServer(mapOf("id" to list)).start().also { System.setProperty("adserver.base", it.baseUrl) }

    fun run(id: String) = MultiTypeWrapper(app, id).also { settle() }

    fun settle() {
        // 5_000_000_000 ns is a five-second limit for in-flight calls to finish.
        val end = System.nanoTime() + 5_000_000_000
        while (HttpClientProvider.client().dispatcher.runningCallsCount() > 0 && System.nanoTime() < end) Thread.sleep(10)
    }

    @Test
    fun listedNetworksStartAndAreCachedForTheNextStart() {
        val want = mapOf(TAPSELL to P("id", ""), ADMOB to P("a", "k"), VUNGLE to P("v", "w"))
        run("id")
        assertEquals(want, on)
        assertEquals(list, prefs.getString(key, null))
        on.clear()
        // With the server stopped, the constructor must start all three networks from the cache
        // before any request returns.
        srv.stop()
        val cached = MultiTypeWrapper(app, "id")
        assertEquals(want, on)
        assertNotNull(cached.secondary)
        // Settling lets the failed request finish; the map must stay unchanged.
        settle()
        assertEquals(want, on)
    }

    @Test
    fun unknownAppAndUnreadableCacheChangeNothing() {
        run("x")
        assertEquals(mapOf(TAPSELL to P("x", "")), on)
        assertNull(prefs.getString(key, null))
        // commit writes synchronously, so the next start sees "{bad".
        prefs.edit().putString(key, "{bad").commit()
        // A cache that does not parse leaves secondary null.
        assertNull(run("x").secondary)
        assertEquals(setOf(TAPSELL), on.keys)
        assertEquals("{bad", prefs.getString(key, null))
        srv.stop()
    }
}
