/*
 * Checks that the wrapper routes view calls to ViewController's handler and attaches bridges on
 * both controllers. The test creates, touches, resizes, moves and disposes view 3, and also checks
 * that dispose refuses an id SecondViewController holds.
 */
package ir.tapsell.plus

import android.view.View
import io.flutter.view.AccessibilityBridge
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

@RunWith(RobolectricTestRunner::class)
class PlatformViewsTest {
    var t = 0
    val c = ViewController(getApplication())
    val s = SecondViewController()
    val w = MultiTypeWrapper(c, s, 0, false)
    val r = ViewCreationRequest(3, "v", 1, 1, 0)
    /**
     * Each touch records its action in t.
     */
    init { c.factories["v"] = ViewFactory { x, _ -> View(x).apply { setOnTouchListener { _, e -> t = e.action; true } } } }

    @Test fun delegates() {
        assertEquals(3L, w.createTextureView(r))
        val v = c.view(3)
        val h = AccessibilityBridge()
        w.attachView(h)
        w.dispatchEvent(ViewEvent(3, 0, 0, 2, 1f, 1f))
        // The callback adds 7 − 6 = 1, taking t from 2 (ACTION_MOVE) to 3.
        w.resize(ResizeRequest(3, 6, 7)) { a, b -> t += b - a }
        w.setOffset(3, 4.0, 5.0)
        w.setLayoutDirection(3, 1)
        val p = v.layoutParams
        assertEquals(listOf(3, 6, 7, 4f, 5f, 1, h, h),
            listOf(t, p.width, p.height, v.x, v.y, v.rawLayoutDirection, c.viewHost.bridge, s.viewHost.bridge))
        w.dispose(3)
        w.detachAll()
        assertFalse(w.isViewActive(3))
        assertNull(c.viewHost.bridge ?: s.viewHost.bridge)
    }

    @Test fun refuses() {
        w.createView(r)
        s.viewIds += 3
        // The refused dispose must leave the view in place.
        assertThrows(IllegalStateException::class.java) { w.dispose(3) }
        assertTrue(3 in c.views)
    }
}
