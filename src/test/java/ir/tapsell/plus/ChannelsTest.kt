/*
 * Channel tests over an in-memory EngineMessenger. The keyboard channel reports held keys and
 * answers an unknown method with an empty reply. Process-text queries list text-processing
 * activities by class name and label. A receiver's answer is encoded back, and becomes null if the
 * receiver throws. A settings reply removes its own ConfigEntry from the queue.
 */
package ir.tapsell.plus

import android.content.*
import android.view.KeyEvent
import host.EngineMessenger
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.robolectric.*

@org.junit.runner.RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    val c = DefaultMethodCodec.INSTANCE
    val m = EngineMessenger()
    val k = "flutter/keyboard"
    // Sends a call with no arguments and returns the reply buffer.
    fun call(ch: String, n: String) = m.send(ch, c.encodeCall(MethodInvocation(n, null)))
    @Test fun keyboard() {
        val ch = KeyboardStateChannel()
        fun s() = "${c.decode(call(k, "getKeyboardState"))}"
        ChannelBinding(m, k, c).setHandler(MultiTypeWrapper(ch))
        // With no responders set, the reported state is an empty map.
        assertEquals("{}", s())
        val t = PressedKeyTracker()
        ch.handler = ValueHolder(arrayOf<KeyResponder>(t))
        // Key code x + 1 and scan code x. Down 30, down 48, then up 30 leaves only 48 mapped to
        // 49.
        for ((a, x) in listOf(0 to 30, 0 to 48, 1 to 30)) t.handleEvent(KeyEvent(0, 0, a, x + 1, 0, 0, 0, x))
        assertEquals("{\"48\":49}", s())
        assertNull(call(k, "x"))
    }
    @Test fun processText() {
        val app = RuntimeEnvironment.getApplication()
        val p = Shadows.shadowOf(app.packageManager)
        for (n in "AB") {
            val cn = ComponentName(app, "$n")
            // Activities named "A" and "B", labelled "LA" and "LB".
            p.addActivityIfNotPresent(cn).nonLocalizedLabel = "L$n"
            p.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_PROCESS_TEXT, "text/plain"))
        }
        // Constructing the wrapper registers the process-text handler on m; the wrapper itself is
        // not kept.
        MultiTypeWrapper(m, app.packageManager)
        val r = c.decode(call("flutter/processtext", "ProcessText.queryTextActions")) as JSONObject
        assertEquals(2, r.length())
        for (n in "AB") assertEquals("L$n", r["$n"])
    }
    fun send(f: (Any?) -> Any?) = run {
        // Starts as an encoded 0, so a missing reply would show as 0 rather than null.
        var o = c.encode(0)
        MultiTypeWrapper(object : MessageReceiver {
            override fun onMessage(v: Any?, r: ReplyCallback) = r.onReply(f(v))
        }, ChannelInfo("c", c), 0, false).onMessage(c.encode("hi")) { o = it }
        o
    }
    @Test fun messages() {
        assertEquals("hi!", c.decode(send { "$it!" }))
        // A receiver that throws yields a null reply.
        assertNull(send { throw RuntimeException() })
    }
    @Test fun settingsReply() {
        val q = java.util.concurrent.ConcurrentLinkedQueue((1..2).map(::ConfigEntry))
        // The reply for generation 2 must remove that entry, leaving only generation 1.
        MultiTypeWrapper(q.last(), ValueHolder(q), 0, false).onReply(null)
        assertEquals(1, q.single().generation)
    }
}
