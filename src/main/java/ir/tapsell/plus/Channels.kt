/*
 * JSON message channels between an engine messenger and platform handlers. ChannelBinding
 * registers a MessageHandler on a named channel. That handler decodes each incoming call with
 * DefaultMethodCodec, passes it to a MethodHandler, and encodes the handler's success, error or
 * not-implemented answer back through the BinaryReply. HandlerProxy answers process-text queries
 * from a PackageManager. CallbackAdapter either encodes a receiver's reply or holds the bound Play
 * services service. PressedKeyTracker keeps the map of keys currently down.
 */
package ir.tapsell.plus

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.view.KeyEvent
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

interface Messenger {
    fun setMessageHandler(channel: String, handler: MessageHandler?)
}

interface MessageHandler {
    fun onMessage(buffer: ByteBuffer?, back: BinaryReply)
}

fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}

interface Codec {
    fun decode(buffer: ByteBuffer?): Any?
    fun encode(value: Any?): ByteBuffer?
}

/**
 * JSON: a message or a success is `[value]`, an error `[code, message, details]`, a call
 * `{"method": …, "args": …}`; "not implemented" is an empty reply.
 */
class DefaultMethodCodec private constructor() : Codec {
    /**
     * For example, encode("hi") gives the bytes of ["hi"], and encode(null) gives [null].
     */
    override fun encode(value: Any?) = bytes(JSONArray().put(wrap(value)))

    /**
     * Both a null buffer and an encoded null decode to null.
     */
    override fun decode(buffer: ByteBuffer?) = buffer?.let { unwrap(JSONArray(text(it)).opt(0)) }

    fun encodeCall(call: MethodInvocation) = bytes(JSONObject().put("method", call.method).put("args", wrap(call.arguments)))

    /**
     * The buffer must not be null. A missing "method" key throws JSONException.
     */
    fun decodeCall(buffer: ByteBuffer?) = JSONObject(text(buffer!!)).let { MethodInvocation(it.getString("method"), unwrap(it.opt("args"))) }

    /**
     * For example, encodeError("E", null, null) gives ["E",null,null].
     */
    fun encodeError(code: String, message: String?, details: Any?) =
        bytes(JSONArray().put(code).put(wrap(message)).put(wrap(details)))

    /**
     * Map keys are turned into strings, because JSONObject needs string keys. For example, a map
     * of 48L to 49L becomes {"48":49}.
     */
    private fun wrap(value: Any?) = if (value is Map<*, *>) JSONObject(value.mapKeys { "${it.key}" }) else JSONObject.wrap(value)

    /**
     * Maps JSON null back to Kotlin null, so values survive a round trip.
     */
    private fun unwrap(value: Any?) = if (value == JSONObject.NULL) null else value

    /**
     * Decodes a duplicate of the buffer, so the caller's buffer position is left unchanged.
     */
    private fun text(buffer: ByteBuffer) = Charsets.UTF_8.decode(buffer.duplicate()).toString()

    /**
     * Kotlin's toByteArray encodes as UTF-8, matching the decoding in text.
     */
    private fun bytes(json: Any) = ByteBuffer.wrap(json.toString().toByteArray())

    companion object {
        @JvmField
        val INSTANCE = DefaultMethodCodec()
    }
}

class MethodInvocation(val method: String, val arguments: Any?)

interface ResultReply {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

typealias MethodResult = ResultReply

interface MethodHandler {
    fun onMethodCall(methodCall: MethodInvocation, result: MethodResult)
}

class ChannelBinding(val messenger: Messenger, val name: String, val codec: DefaultMethodCodec) {
    fun setHandler(handler: MethodHandler) = messenger.setMessageHandler(name, object : MessageHandler {
        override fun onMessage(buffer: ByteBuffer?, back: BinaryReply) =
            handler.onMethodCall(codec.decodeCall(buffer), object : ResultReply {
                override fun success(result: Any?) = back.reply(codec.encode(result))
                override fun error(code: String, message: String?, details: Any?) = back.reply(codec.encodeError(code, message, details))
                // A null reply is what the codec treats as "not implemented".
                override fun notImplemented() = back.reply(null)
            })
    })
}

/** The process-text handler: the activities that process plain text, by name, with their labels. */
class HandlerProxy(val target: MultiTypeWrapper, val mode: Int) : MethodHandler {
    override fun onMethodCall(methodCall: MethodInvocation, result: MethodResult) {
        // Any other method name gets the empty not-implemented reply.
        if (methodCall.method != "ProcessText.queryTextActions") return result.notImplemented()
        // The wrapper's primary must be a PackageManager, or this throws ClassCastException.
        val packageManager = target.primary as PackageManager
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        // Keyed by activity class name. Two activities with the same class name in different
        // packages collapse into one entry, and the last one wins.
        result.success(packageManager.queryIntentActivities(intent, 0)
            .associate { it.activityInfo.name to it.loadLabel(packageManager).toString() })
    }
}

class ChannelInfo(val name: String, val codec: Codec)

interface MessageReceiver {
    fun onMessage(message: Any?, reply: ReplyCallback)
}

interface ReplyCallback {
    fun onReply(reply: Any?)
}

/**
 * Two roles: `CallbackAdapter(wrapper, back)` is a receiver's reply, encoded with the wrapper's
 * channel codec and sent through `back`; `CallbackAdapter(context)` binds the Play services service.
 */
class CallbackAdapter : ReplyCallback, ServiceConnection {
    /**
     * Set only by the reply constructor. Both fields stay null in a binding instance.
     */
    private var wrapper: MultiTypeWrapper? = null
    private var back: BinaryReply? = null

    /**
     * Volatile, so a read on any thread sees the latest connect or disconnect.
     */
    @Volatile
    var service: FeatureService? = null

    constructor(wrapper: MultiTypeWrapper, back: BinaryReply) {
        this.wrapper = wrapper
        this.back = back
    }

    constructor(context: Context) {
        // The bind is asynchronous. service stays null until onServiceConnected arrives on the
        // main looper.
        context.bindService(Intent(FeatureService.ACTION).setPackage(PLAY_SERVICES), this, Context.BIND_AUTO_CREATE)
    }

    /**
     * Valid only on an instance built by the reply constructor, whose wrapper's secondary is a
     * ChannelInfo.
     */
    override fun onReply(reply: Any?) = back!!.reply((wrapper!!.secondary as ChannelInfo).codec.encode(reply))

    /**
     * A binder that is not a FeatureService leaves service null, so calls fail as not connected.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { service = binder as? FeatureService }

    override fun onServiceDisconnected(name: ComponentName?) { service = null }

    companion object {
        @JvmField
        var instance: CallbackAdapter? = null
    }
}

class KeyboardStateChannel {
    var handler: ValueHolder? = null
}

class ValueHolder(var value: Any?)

interface KeyResponder {
    fun handleEvent(event: KeyEvent)
}

/** Which keys are down: physical key (scan code) to logical key (key code). */
class PressedKeyTracker : KeyResponder {
    /**
     * Maps a scan code to a key code. For example, a key down with scan code 48 and key code 49
     * gives {48=49}.
     */
    val pressedKeys = HashMap<Long, Long>()

    override fun handleEvent(event: KeyEvent) {
        // A repeated down event overwrites the same entry. An up event for a key not held changes
        // nothing, and other actions are ignored.
        if (event.action == KeyEvent.ACTION_DOWN) pressedKeys[event.scanCode.toLong()] = event.keyCode.toLong()
        else if (event.action == KeyEvent.ACTION_UP) pressedKeys.remove(event.scanCode.toLong())
    }
}

class ConfigEntry(val generation: Int)
