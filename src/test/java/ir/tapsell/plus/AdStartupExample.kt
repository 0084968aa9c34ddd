// The example run by `mvn test -Dtest=AdStartupExample`.
package ir.tapsell.plus

import host.AdServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdStartupExample {
    @Test
    fun run() {
        // ADMOB and UNITY_ADS with their params, served for app id "demo".
        val list = """{"adNets":[{"adNetwork":"ADMOB","params":{"appId":"a","appKey":"k"}},{"adNetwork":"UNITY_ADS","params":{"appId":"u","appKey":"v"}}]}"""
        val srv = AdServer(mapOf("demo" to list)).start()
        System.setProperty("adserver.base", srv.baseUrl)
        // The constructor starts the request; the answer arrives on an OkHttp thread.
        MultiTypeWrapper(RuntimeEnvironment.getApplication(), "demo")
        // Polls every 10 ms for up to five seconds until no call is running.
        val end = System.nanoTime() + 5_000_000_000
        while (HttpClientProvider.client().dispatcher.runningCallsCount() > 0 && System.nanoTime() < end) Thread.sleep(10)
        // Prints each started network in the order it was first started.
        AdNetworkInitializer.getInstance().started.forEach { (n, p) -> println("started $n with $p") }
        srv.stop()
    }
}
