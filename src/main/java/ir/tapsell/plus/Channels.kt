package ir.tapsell.plus

import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.view.KeyEvent
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/** The engine's side of the channels: it delivers each channel's messages to the handler set for it. */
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
 * JSON on the wire. A message is a one-element array holding the value, so a success envelope is
 * the same; an error is `[code, message, details]`; a call is `{"method": …, "args": …}`; "not
 * implemented" is an empty reply.
 */
class DefaultMethodCodec private constructor() : Codec {
    override fun encode(value: Any?): ByteBuffer? = utf8(JSONArray().put(JSONObject.wrap(value)).toString())

    override fun decode(buffer: ByteBuffer?): Any? = buffer?.let { unwrap(JSONArray(text(it)).opt(0)) }

    fun encodeMethodCall(call: MethodInvocation): ByteBuffer? =
        utf8(JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.arguments)).toString())

    fun decodeMethodCall(buffer: ByteBuffer?): MethodInvocation {
        val json = JSONObject(text(buffer!!))
        return MethodInvocation(json.getString("method"), unwrap(json.opt("args")))
    }

    fun encodeError(code: String, message: String?, details: Any?): ByteBuffer? =
        utf8(JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)).toString())

    private fun unwrap(value: Any?): Any? = if (value == JSONObject.NULL) null else value

    private fun text(buffer: ByteBuffer): String = StandardCharsets.UTF_8.decode(buffer.duplicate()).toString()

    private fun utf8(text: String): ByteBuffer = ByteBuffer.wrap(text.toByteArray(StandardCharsets.UTF_8))

    companion object {
        @JvmField
        val INSTANCE = DefaultMethodCodec()
    }
}

class MethodInvocation(@JvmField val method: String, @JvmField val arguments: Any?)

interface ResultReply {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

typealias MethodResult = ResultReply

interface MethodHandler {
    fun onMethodCall(methodCall: MethodInvocation, result: MethodResult)
}

/** A method channel: decodes each call on [name], runs the handler and sends back its encoded result. */
class ChannelBinding(
    private val messenger: Messenger,
    private val name: String,
    private val codec: DefaultMethodCodec,
) {
    fun setHandler(handler: MethodHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            object : MessageHandler {
                override fun onMessage(buffer: ByteBuffer?, back: BinaryReply) {
                    it.onMethodCall(codec.decodeMethodCall(buffer), object : ResultReply {
                        override fun success(result: Any?) = back.reply(codec.encode(result))
                        override fun error(code: String, message: String?, details: Any?) =
                            back.reply(codec.encodeError(code, message, details))
                        override fun notImplemented() = back.reply(null)
                    })
                }
            }
        })
    }
}

/** The process-text handler: lists the activities that can process plain text, by name with their labels. */
class HandlerProxy(private val target: MultiTypeWrapper, private val mode: Int) : MethodHandler {
    override fun onMethodCall(methodCall: MethodInvocation, result: MethodResult) {
        if (methodCall.method != "ProcessText.queryTextActions") {
            result.notImplemented()
            return
        }
        val packageManager = target.primary as PackageManager
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        val actions = HashMap<String, String>()
        for (info in packageManager.queryIntentActivities(intent, 0)) {
            actions[info.activityInfo.name] = info.loadLabel(packageManager).toString()
        }
        result.success(actions)
    }
}

class ChannelInfo(@JvmField val name: String, @JvmField val codec: Codec)

interface MessageReceiver {
    fun onMessage(message: Any?, reply: ReplyCallback)
}

interface ReplyCallback {
    fun onReply(reply: Any?)
}

/**
 * Two roles. `CallbackAdapter(wrapper, back)` is the reply handed to a message receiver: it encodes
 * with the wrapper's channel codec and sends through [back]. `CallbackAdapter(context)` is the shared
 * connection to the Play services service, bound once with the application context.
 */
class CallbackAdapter : ReplyCallback, ServiceConnection {
    private var wrapper: MultiTypeWrapper? = null
    private var back: BinaryReply? = null

    /** The Play services service, once the device has connected it. */
    @Volatile
    var service: FeatureService? = null

    constructor(wrapper: MultiTypeWrapper, back: BinaryReply) {
        this.wrapper = wrapper
        this.back = back
    }

    constructor(context: Context) {
        val intent = Intent(FeatureService.ACTION).setPackage(ApiClient.PLAY_SERVICES_PACKAGE)
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    override fun onReply(reply: Any?) {
        back!!.reply((wrapper!!.secondary as ChannelInfo).codec.encode(reply))
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        service = binder as? FeatureService
    }

    override fun onServiceDisconnected(name: ComponentName) {
        service = null
    }

    companion object {
        @JvmField
        var instance: CallbackAdapter? = null
    }
}

class KeyboardStateChannel {
    /** Null, or the holder of the keyboard's `Array<KeyResponder>`. */
    @JvmField
    var handler: ValueHolder? = null
}

class ValueHolder(@JvmField var value: Any?)

interface KeyResponder {
    fun handleEvent(event: KeyEvent)
}

/** Follows which keys are down, from physical key (scan code) to logical key (key code). */
class PressedKeyTracker : KeyResponder {
    val pressedKeys = HashMap<Long, Long>()

    override fun handleEvent(event: KeyEvent) {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> pressedKeys[event.scanCode.toLong()] = event.keyCode.toLong()
            KeyEvent.ACTION_UP -> pressedKeys.remove(event.scanCode.toLong())
        }
    }
}

/** A settings message sent to the engine, waiting in the sent queue until its reply comes. */
class ConfigEntry(@JvmField val generation: Int)
