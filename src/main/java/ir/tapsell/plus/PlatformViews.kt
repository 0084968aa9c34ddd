package ir.tapsell.plus

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/** The engine's platform-view channel calls. */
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

/** Attaching the platform views to the engine's view, and detaching them. */
interface ViewsDelegate {
    fun attachView(view: io.flutter.view.f?)
    fun detachAll()
}

class ViewCreationRequest(
    @JvmField val viewId: Int,
    @JvmField val viewType: String,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val direction: Int,
)

class ResizeRequest(@JvmField val viewId: Int, @JvmField val width: Int, @JvmField val height: Int)

fun interface ResizeCallback {
    fun onResized(width: Int, height: Int)
}

/** A touch on a platform view. */
class ViewEvent(@JvmField val viewId: Int, @JvmField val action: Int, @JvmField val x: Float, @JvmField val y: Float)

fun interface ViewFactory {
    fun create(context: Context, viewId: Int): View
}

/** Where the engine's view is kept while attached. */
class ViewHost {
    @JvmField
    var view: io.flutter.view.f? = null
}

/** Keeps platform views by id, made by the factories the app registers by view type. */
class ViewController(private val context: Context) {
    val factories = HashMap<String, ViewFactory>()
    val views = HashMap<Int, View>()

    @JvmField
    val handler = ViewChannelHandler(this)

    @JvmField
    val viewHost = ViewHost()

    @JvmField
    var syncEnabled = false

    private var nextTextureId = 0L

    fun view(viewId: Int): View = views[viewId] ?: throw IllegalStateException("No platform view with id $viewId")

    fun dispose(viewId: Int) {
        view(viewId)
        views.remove(viewId)
    }

    fun isViewActive(viewId: Int): Boolean = views.containsKey(viewId)

    fun detachAll() {
        viewHost.view = null
    }

    internal fun add(request: ViewCreationRequest): View {
        val factory = factories[request.viewType] ?: throw IllegalStateException("No factory for ${request.viewType}")
        val view = factory.create(context, request.viewId)
        view.layoutParams = ViewGroup.LayoutParams(request.width, request.height)
        view.layoutDirection = request.direction
        views[request.viewId] = view
        return view
    }

    internal fun newTextureId() = nextTextureId++
}

/** Does the channel calls on its controller's views. */
class ViewChannelHandler(@JvmField val controller: ViewController) {
    fun createView(request: ViewCreationRequest) {
        controller.add(request)
    }

    /** Creates the view and returns the id of its texture. */
    fun createTextureView(request: ViewCreationRequest): Long {
        controller.add(request)
        return controller.newTextureId()
    }

    fun setOffset(viewId: Int, offsetX: Double, offsetY: Double) {
        val view = controller.view(viewId)
        view.x = offsetX.toFloat()
        view.y = offsetY.toFloat()
    }

    fun setLayoutDirection(viewId: Int, direction: Int) {
        controller.view(viewId).layoutDirection = direction
    }

    fun clearFocus(viewId: Int) {
        controller.view(viewId).clearFocus()
    }

    fun invalidate(viewId: Int) {
        controller.view(viewId).invalidate()
    }

    fun resize(request: ResizeRequest, callback: ResizeCallback) {
        val view = controller.view(request.viewId)
        view.layoutParams = view.layoutParams.apply {
            width = request.width
            height = request.height
        }
        callback.onResized(request.width, request.height)
    }

    fun dispatchEvent(event: ViewEvent) {
        val time = SystemClock.uptimeMillis()
        val motionEvent = MotionEvent.obtain(time, time, event.action, event.x, event.y, 0)
        controller.view(event.viewId).dispatchTouchEvent(motionEvent)
        motionEvent.recycle()
    }
}

/** Another controller's views: calls naming one of its ids must not reach the first controller. */
class SecondViewController {
    val viewIds = HashSet<Int>()

    @JvmField
    val viewHost = ViewHost()

    fun checkViewId(viewId: Int) {
        check(viewId !in viewIds) { "Platform view $viewId belongs to the other controller" }
    }

    fun detachAll() {
        viewHost.view = null
    }
}
