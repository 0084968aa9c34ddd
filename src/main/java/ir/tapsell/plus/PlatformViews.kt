/*
 * Keeps platform views by integer id. ViewChannelHandler builds each view with the factory
 * registered under its view type in ViewController.factories and stores it in
 * ViewController.views. It then resizes, moves, focuses, invalidates and feeds touch events to
 * views by id. Every lookup by an unknown id throws IllegalStateException. SecondViewController
 * records the ids that belong to another controller, along with that controller's accessibility
 * bridge.
 */
package ir.tapsell.plus

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

interface ViewsHandler {
    fun createView(request: ViewCreationRequest)
    fun createTextureView(request: ViewCreationRequest): Long
    fun dispose(viewId: Int)
    fun resize(request: ResizeRequest, callback: ResizeCallback)
    fun setOffset(viewId: Int, offsetX: Double, offsetY: Double)
    fun dispatchEvent(event: ViewEvent)
    fun setLayoutDirection(viewId: Int, direction: Int)
    fun clearFocus(viewId: Int)
    fun invalidate(viewId: Int)
    fun isViewActive(viewId: Int): Boolean
    fun setSyncEnabled(enabled: Boolean)
}

interface ViewsDelegate {
    fun attachView(bridge: io.flutter.view.AccessibilityBridge?)
    fun detachAll()
}

/**
 * direction is a View layout direction, where 0 is LTR and 1 is RTL.
 */
class ViewCreationRequest(val viewId: Int, val viewType: String, val width: Int, val height: Int, val direction: Int)

class ResizeRequest(val viewId: Int, val width: Int, val height: Int)

fun interface ResizeCallback {
    fun onResized(width: Int, height: Int)
}

/**
 * action is a MotionEvent action code; for example, 2 is ACTION_MOVE.
 */
class ViewEvent(val viewId: Int, val downTime: Long, val eventTime: Long, val action: Int, val x: Float, val y: Float)

fun interface ViewFactory {
    fun create(context: Context, viewId: Int): View
}

class ViewHost {
    /**
     * Null when no bridge is attached, including after detachAll.
     */
    var bridge: io.flutter.view.AccessibilityBridge? = null
}

/** Keeps platform views by id, made by the factories the app registers by view type. */
class ViewController(val context: Context) {
    val factories = HashMap<String, ViewFactory>()
    /**
     * Creating a view under an id that is already present replaces the earlier view.
     */
    val views = HashMap<Int, View>()
    val handler = ViewChannelHandler(this)
    val viewHost = ViewHost()
    var syncEnabled = false

    /**
     * For example, view(9) with no view 9 throws "No platform view 9".
     */
    fun view(viewId: Int) = views[viewId] ?: throw IllegalStateException("No platform view $viewId")

    fun dispose(viewId: Int) {
        views.remove(viewId) ?: throw IllegalStateException("No platform view $viewId")
    }

    fun isViewActive(viewId: Int) = views.containsKey(viewId)

    fun detachAll() {
        viewHost.bridge = null
    }
}

class ViewChannelHandler(val controller: ViewController) {
    fun createView(request: ViewCreationRequest) {
        // An unknown view type throws before anything is stored.
        val factory = controller.factories[request.viewType] ?: throw IllegalStateException("No factory for ${request.viewType}")
        val view = factory.create(controller.context, request.viewId)
        // Replaces any layout params the factory set with the requested size.
        view.layoutParams = ViewGroup.LayoutParams(request.width, request.height)
        view.layoutDirection = request.direction
        controller.views[request.viewId] = view
    }

    fun createTextureView(request: ViewCreationRequest): Long {
        createView(request)
        // Returns the view id as a Long; for example, id 3 gives 3L.
        return request.viewId.toLong()
    }

    /**
     * run makes x and y the View's own properties. The Doubles are narrowed to Float, so 4.0
     * becomes 4f.
     */
    fun setOffset(viewId: Int, offsetX: Double, offsetY: Double) = controller.view(viewId).run {
        x = offsetX.toFloat()
        y = offsetY.toFloat()
    }

    fun setLayoutDirection(viewId: Int, direction: Int) {
        controller.view(viewId).layoutDirection = direction
    }

    fun clearFocus(viewId: Int) = controller.view(viewId).clearFocus()

    fun invalidate(viewId: Int) = controller.view(viewId).invalidate()

    fun resize(request: ResizeRequest, callback: ResizeCallback) {
        val view = controller.view(request.viewId)
        // Relies on the params that createView set. Assigning them back makes the view request a
        // new layout.
        view.layoutParams = view.layoutParams.apply { width = request.width; height = request.height }
        // The callback receives the requested size, not a measured one.
        callback.onResized(request.width, request.height)
    }

    fun dispatchEvent(event: ViewEvent) {
        // Built from the event's own fields, with metaState 0.
        val motionEvent = MotionEvent.obtain(event.downTime, event.eventTime, event.action, event.x, event.y, 0)
        controller.view(event.viewId).dispatchTouchEvent(motionEvent)
        // The event came from MotionEvent's pool, so it is recycled once dispatch has returned.
        motionEvent.recycle()
    }
}

/** Another controller's views: a call naming one of their ids must not reach the first controller. */
class SecondViewController {
    val viewIds = HashSet<Int>()
    val viewHost = ViewHost()

    /**
     * For example, with viewIds {3}, checkViewId(3) throws and checkViewId(4) passes.
     */
    fun checkViewId(viewId: Int) = check(viewId !in viewIds) { "Platform view $viewId belongs to the other controller" }

    fun detachAll() {
        viewHost.bridge = null
    }
}
