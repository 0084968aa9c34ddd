/*
 * Bundles many unrelated roles into one class: the constructor used fixes kind and fills primary
 * and secondary with that role's state, and every method casts them back to the types its role
 * expects. The roles include ad network setup (initialize, replay a cached network list, then
 * request a fresh one over HTTP), a MediaPlayer-backed player, a per-attributes SoundPool cache, a
 * reference-counted lock table with a small reuse pool, AES key parameter building, platform view
 * calls, channel message and method handlers, bulk failing of pending results, and flow
 * collection. Calling a method that belongs to another role fails with a ClassCastException or
 * NullPointerException on the casts.
 */
package ir.tapsell.plus

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.PowerManager
import android.util.Log
import android.util.LongSparseArray
import androidx.datastore.preferences.core.Preferences
import com.bumptech.glide.util.Preconditions
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import com.google.gson.Gson
import ir.tapsell.plus.model.AdNetworkEnum
import ir.tapsell.plus.model.AdNetworkListModel
import ir.tapsell.plus.model.AdNetworkModel
import ir.tapsell.plus.model.AdNetworkParamsModel
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.PriorityQueue
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.coroutineContext
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Shared holder whose [kind] selects the role it plays; [primary] and [secondary]
 * hold the state of that role.
 */
class MultiTypeWrapper : ReplyCallback, ValueFlow, ResultCallback, MethodHandler, PlayerBackend, ViewsHandler,
    ViewsDelegate, MessageHandler {
    /**
     * Role tag set by every constructor; only collect and toString branch on it, while every other
     * method relies on the constructor having stored the right types.
     */
    @JvmField
    val kind: Int

    /**
     * Role state, for example the Context for ad setup, the PlayerState for the player, the key
     * size for AES parameters, or the view controller for view calls.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second slot of role state, for example the MediaPlayer, the cached ad network list, the key
     * variant or the view id checker.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Two static slots of this type; no code in this class reads or writes them.
     */
    companion object {
        @JvmField
        var sharedInstance: MultiTypeWrapper? = null

        @JvmField
        var fallbackInstance: MultiTypeWrapper? = null
    }

    /**
     * Takes secondary before primary, unlike the four-argument constructor, so callers must keep
     * the argument order straight.
     */
    constructor(kind: Int, secondary: Any?, primary: Any?) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    /**
     * Initializes the main ad network with the given token and an empty second parameter; primary
     * must already hold a Context, which is why the ad constructor assigns it before calling here.
     */
    fun initTapsell(token: String) {
        DebugLog.log(Log.DEBUG, DebugLog.tag("InitAdNetworks"), "initTapsell", null)
        val adNetwork = AdNetworkModel(
            AdNetworkEnum.TAPSELL,
            AdNetworkParamsModel(
                token,
                ""
            )
        )
        AdNetworkInitializer.getInstance().initialize(
            primary as Context, AdNetworkEnum.TAPSELL, adNetwork
        )
    }

    /**
     * Adds an entry of the form "type=value" to the list in primary; for example appendParam(5,
     * "size") adds "size=5", and null data gives "size=null".
     */
    fun appendParam(data: Any?, dataType: String?) {
        val dataTypePair = "$dataType="
        (primary as ArrayList<String>).add(dataTypePair + data.toString())
    }

    /**
     * Requires setKeySize to have stored the size in primary and the variant to be in secondary;
     * the size is checked first, so with neither set the message names the key size.
     */
    @Throws(GeneralSecurityException::class)
    fun createKeyParameters(): AesKeyParams {
        if (primary == null) {
            throw GeneralSecurityException("Key size is not set")
        }
        if (secondary == null) {
            throw GeneralSecurityException("Variant is not set")
        }
        return AesKeyParams(primary as Int, secondary as KeyVariant)
    }

    /**
     * Keeps one SoundPool per distinct AudioAttributes, relying on AudioAttributes equality as the
     * map key, so repeated calls with an equal context reuse the existing pool.
     */
    fun ensureSoundPool(audioContext: AudioContextConfig) {
        val attributes = audioContext.toAudioAttributes()
        val map = (secondary as HashMap<AudioAttributes, SoundPoolWrapper>)
        if (!map.containsKey(attributes)) {
            // Each pool can play up to 32 streams at once.
            val soundPool: SoundPool = SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(32)
                .build()
            (primary as PlayerLogger).info("Create SoundPool with $attributes")
            val wrappedSoundPool = SoundPoolWrapper(soundPool)
            // The load listener is registered before the wrapper is published in the map, so no
            // load can complete before it is being observed.
            soundPool.setOnLoadCompleteListener(
                LoadCompleteListener(
                    this,
                    wrappedSoundPool
                )
            )
            map[attributes] = wrappedSoundPool
        }
    }

    /**
     * Issues the remote call only when the availability check returns 0; otherwise it builds an
     * already failed task with API_NOT_CONNECTED, and in both cases the caller gets a separate
     * task completed by the continuation on the main executor.
     */
    fun checkFeatureAvailability(): PendingTask {
        val client = primary as ApiClient
        val task: PendingTask
        if (client.availability.check(client.context, 212800000) == 0) {
            val builder = CallBuilder(9)
            val features = arrayOf<Feature>(Features.REQUIRED)
            builder.call = RemoteCallAction(client)
            task = client.doCall(0, ApiCall(builder, features, false, 27601))
        } else {
            val exception = StatusException(Status(CommonStatusCodes.API_NOT_CONNECTED, null))
            task = PendingTask()
            task.fail(exception)
        }
        // Chains a follow-up task that runs on the main executor once this one completes.
        val continuation = Holder(this)
        val executor = MainExecutors.main
        val result = PendingTask()
        task.listeners.add(ContinuationListener(executor, continuation, result))
        // Flushing after adding the listener delivers the outcome even when the task has already
        // completed, as the immediately failed task has.
        task.flushListeners()
        return result
    }

    /**
     * Decrements the holder count for safeKey and, when it reaches zero, removes the entry and
     * pools it; for example a count of 2 becomes 1 and the entry stays, 1 becomes 0 and the entry
     * is removed, and 0 throws IllegalStateException. An unknown key makes checkNotNull throw a
     * NullPointerException.
     */
    fun releaseLock(safeKey: String) {
        val lock: LockEntry
        synchronized(this) {
            lock = Preconditions.checkNotNull(
                (primary as HashMap<String, LockEntry>)[safeKey],
                "Argument must not be null"
            )
            val threads = lock.interestedThreads
            check(threads >= 1) {
                ("Cannot release a lock that is not held, safeKey: " + safeKey
                        + ", interestedThreads: " + lock.interestedThreads)
            }
            lock.interestedThreads = threads - 1
            if (lock.interestedThreads == 0) {
                val removed: LockEntry = (primary as HashMap<String, LockEntry>).remove(safeKey)!!
                check(removed == lock) {
                    ("Removed the wrong lock, expected to remove: " + lock
                            + ", but actually removed: " + removed + ", safeKey: " + safeKey)
                }
                // The pool's own lock is taken while this object's lock is held, so code that
                // locks both must use the same order.
                val pool = secondary as Holder
                // Keeps at most ten released entries for reuse.
                synchronized(pool.queue as ArrayDeque<LockEntry>) {
                    // Entries beyond ten are not pooled and are simply dropped.
                    if ((pool.queue as ArrayDeque<LockEntry>).size < 10) {
                        (pool.queue as ArrayDeque<LockEntry>).offer(removed)
                    }
                }
            }
        }
        // The mutex is unlocked only after the bookkeeping is finished and outside the
        // synchronized block.
        lock.mutex.unlock()
    }

    /**
     * Accepts only 16-byte or 32-byte AES keys, for example 24 throws, and stores the size in
     * primary for createKeyParameters.
     */
    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(keySize: Int) {
        if (keySize != 16 && keySize != 32) {
            throw InvalidAlgorithmParameterException(
                String.format(
                    "Invalid key size %d; only 16-byte and 32-byte AES keys are supported",
                    keySize
                )
            )
        }
        primary = keySize
    }

    /**
     * Copies both maps under their own locks and then works on the copies, so callbacks can change
     * the originals without a ConcurrentModificationException and without the locks being held.
     */
    fun notifyPendingResults(force: Boolean, status: Status) {
        val map = synchronized(primary as Map<*, *>) {
            HashMap(primary as Map<BasePendingResult<*>, Boolean>)
        }
        val map2 = synchronized(secondary as Map<*, *>) {
            HashMap(secondary as Map<TaskSource, Boolean>)
        }
        for (entry in map.entries) {
            // With force every entry is failed; otherwise only entries whose value is true are.
            if (force || entry.value) {
                entry.key.forceFailureUnlessReady(status)
            }
        }
        for (entry in map2.entries) {
            if (force || entry.value) {
                entry.key.failWith(StatusException(status))
            }
        }
    }

    /**
     * Builds the storage cipher from the cipher unlocked by authentication; the callback receives
     * exactly one of onError or onSuccess.
     */
    override fun onSuccess(result: Any?) {
        val authResult = result as BiometricPrompt.AuthenticationResult
        val callback = primary as ResultCallback
        try {
            val store = secondary as CipherStore
            // A null cryptoObject throws here and is reported through onError like any other
            // failure.
            store.storageCipher = store.cipherFactory.create(store.context, authResult.cryptoObject!!.cipher)
            Log.d("FlutterSecureStorage", "Biometric authentication succeeded")
        } catch (e: Exception) {
            Log.e("FlutterSecureStorage", "Failed to initialize storage cipher after authentication", e)
            callback.onError(e)
            return
        }
        callback.onSuccess(null)
    }

    override fun setLooping(looping: Boolean) {
        (secondary as MediaPlayer).isLooping = looping
    }

    override fun setSyncEnabled(enabled: Boolean) {
        (primary as ViewController).handler.controller.syncEnabled = enabled
    }

    /**
     * Kind 5 runs the start action on a safe collector and then forwards the upstream flow; any
     * other kind collects the flow in primary through a collector bound to the preference key in
     * secondary.
     */
    override suspend fun collect(collector: ValueCollector) {
        when (kind) {
            5 -> {
                // Runs the start action on a safe collector, then forwards the upstream values.
                val safeCollector = SafeValueCollector(collector, coroutineContext)
                val action = primary as suspend ValueCollector.() -> Unit
                try {
                    safeCollector.action()
                } finally {
                    // Released even when the action throws, and the upstream is then collected
                    // with the original collector, not the safe wrapper.
                    safeCollector.releaseIntercepted()
                }
                (secondary as ValueFlow).collect(collector)
            }
            else -> {
                val dataStoreImpl = primary as ValueFlow
                val transform = KeyMappingCollector(collector, secondary as Preferences.Key<*>, 1)
                dataStoreImpl.collect(transform)
            }
        }
    }

    /**
     * Both controllers get the same bridge, or both are cleared when it is null.
     */
    override fun attachView(bridge: io.flutter.view.AccessibilityBridge?) {
        (primary as ViewController).viewHost.bridge = bridge
        (secondary as SecondViewController).viewHost.bridge = bridge
    }

    /**
     * Decodes the message with the channel codec and hands it to the receiver along with an
     * adapter that carries the reply.
     */
    override fun onMessage(buffer: ByteBuffer?, back: BinaryReply) {
        val channel = secondary as ChannelInfo
        try {
            (primary as MessageReceiver).onMessage((channel.codec as Codec).decode(buffer), CallbackAdapter(this, back))
        } catch (e: RuntimeException) {
            Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message", e)
            // Any RuntimeException from decoding or handling is logged and answered with null, so
            // the sender still gets a reply.
            back.reply(null)
        }
    }

    /**
     * Each view call first passes the id to secondary's checkViewId and reaches the controller
     * only if that check returns normally.
     */
    override fun setLayoutDirection(viewId: Int, direction: Int) {
        (secondary as SecondViewController).checkViewId(viewId)
        (primary as ViewController).handler.setLayoutDirection(viewId, direction)
    }

    override fun createTextureView(request: ViewCreationRequest): Long {
        return (primary as ViewController).handler.createTextureView(request)
    }

    override fun getCurrentPosition(): Int? {
        return (secondary as MediaPlayer).currentPosition
    }

    /**
     * MediaPlayer reports -1 when the duration is unavailable, and this maps it to null.
     */
    override fun getDuration(): Int? {
        val dur = (secondary as MediaPlayer).duration
        return if (dur == -1) null else dur
    }

    override fun prepare() {
        (secondary as MediaPlayer).prepareAsync()
    }

    override fun dispose(viewId: Int) {
        (secondary as SecondViewController).checkViewId(viewId)
        (primary as ViewController).dispose(viewId)
    }

    override fun onError(e: Exception) {
        (primary as ResultCallback).onError(e)
    }

    override fun dispatchEvent(event: ViewEvent) {
        (secondary as SecondViewController).checkViewId(event.viewId)
        (primary as ViewController).handler.dispatchEvent(event)
    }

    override fun createView(request: ViewCreationRequest) {
        (primary as ViewController).handler.createView(request)
    }

    /**
     * Removes this entry from the queue and logs an error when other entries remain after the
     * removal.
     */
    override fun onReply(reply: Any?) {
        val serializer = secondary as ValueHolder
        (serializer.value as ConcurrentLinkedQueue<ConfigEntry>).remove(primary as ConfigEntry)
        if (!(serializer.value as ConcurrentLinkedQueue<ConfigEntry>).isEmpty()) {
            Log.e(
                "SettingsChannel",
                "The queue becomes empty after removing config generation " + (primary as ConfigEntry).generation
            )
        }
    }

    override fun setVolume(left: Float, right: Float) {
        (secondary as MediaPlayer).setVolume(left, right)
    }

    /**
     * Before the channel has a handler, every method call is answered with the map last stored in
     * primary, which starts empty.
     */
    override fun onMethodCall(methodCall: MethodInvocation, result: MethodResult) {
        when ((secondary as KeyboardStateChannel).handler as ValueHolder?) {
            null -> result.success(primary as Map<*, *>)
            else -> {
                // Snapshots the first responder's pressed keys as an unmodifiable map and keeps it
                // in primary, so later calls before a handler exists return this snapshot.
                if (methodCall.method == "getKeyboardState") {
                    try {
                        primary = Collections.unmodifiableMap(
                            ((((secondary as KeyboardStateChannel).handler as ValueHolder).value
                                    as Array<KeyResponder>)[0] as PressedKeyTracker).pressedKeys
                        )
                    } catch (e: IllegalStateException) {
                        result.error("error", e.message, null)
                        return
                    }
                    result.success(primary as Map<*, *>)
                } else
                    result.notImplemented()
            }
        }
    }

    override fun setOffset(viewId: Int, offsetX: Double, offsetY: Double) {
        (secondary as SecondViewController).checkViewId(viewId)
        (primary as ViewController).handler.setOffset(viewId, offsetX, offsetY)
    }

    override fun pause() {
        (secondary as MediaPlayer).pause()
    }

    override fun isViewActive(viewId: Int): Boolean {
        (secondary as SecondViewController).checkViewId(viewId)
        return (primary as ViewController).isViewActive(viewId)
    }

    /**
     * MediaPlayer accepts a new data source only from the idle state, which reset restores.
     */
    override fun setSource(source: PlayerSource) {
        reset()
        source.applyTo(secondary as MediaPlayer)
    }

    /**
     * Reset comes before release, so playback is stopped and state cleared before the native
     * resources are freed.
     */
    override fun release() {
        (secondary as MediaPlayer).let {
            it.reset()
            it.release()
        }
    }

    override fun reset() {
        (secondary as MediaPlayer).reset()
    }

    override fun clearFocus(viewId: Int) {
        (secondary as SecondViewController).checkViewId(viewId)
        (primary as ViewController).handler.clearFocus(viewId)
    }

    override fun seekTo(pos: Int) {
        (secondary as MediaPlayer).seekTo(pos)
    }

    /**
     * Playback starts by applying the stored rate, because setting playback parameters with a
     * nonzero speed starts a MediaPlayer.
     */
    override fun start() {
        setRate((primary as PlayerState).rate)
    }

    override fun stop() {
        (secondary as MediaPlayer).stop()
    }

    override fun detachAll() {
        (primary as ViewController).detachAll()
        (secondary as SecondViewController).detachAll()
    }

    /**
     * For kind 10 prints the owner's simple class name and the collected entries; for example
     * owner Foo with entries "a=1" and "b=2" gives "Foo{a=1, b=2}", and with no entries gives
     * "Foo{}".
     */
    override fun toString(): String = when (kind) {
        10 -> {
            val sb = StringBuilder(100)
            sb.append(secondary!!::class.java.simpleName).append('{')
            (primary as ArrayList<String>).also { list ->
                val size: Int = list.size
                for (i in 0 until size) {
                    sb.append(list[i])
                    if (i < size - 1) {
                        sb.append(", ")
                    }
                }
                sb.append('}')
            }
            sb.toString()
        }
        else -> super.toString()
    }

    /**
     * Applies the context's audio attributes, and requests a partial wake lock through the
     * application context only when stayAwake is set.
     */
    override fun applyAudioContext(audioContext: AudioContextConfig) {
        val player = secondary as MediaPlayer
        player.setAudioAttributes(audioContext.toAudioAttributes())
        if (audioContext.stayAwake) {
            val context = (primary as PlayerState).owner.context
            player.setWakeMode(context.applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        }
    }

    /**
     * True when the duration is unavailable (-1, mapped to null) or is 0.
     */
    override fun hasUnknownDuration(): Boolean {
        val duration = getDuration()
        return duration == null || duration == 0
    }

    /**
     * Changing the speed also affects playback state, which is why start routes through here.
     */
    override fun setRate(rate: Float) {
        (secondary as MediaPlayer).let {
            it.playbackParams = it.playbackParams.setSpeed(rate)
        }
    }

    override fun invalidate(viewId: Int) {
        (secondary as SecondViewController).checkViewId(viewId)
        (primary as ViewController).handler.invalidate(viewId)
    }

    override fun resize(request: ResizeRequest, callback: ResizeCallback) {
        (secondary as SecondViewController).checkViewId(request.viewId)
        (primary as ViewController).handler.resize(request, callback)
    }

    /**
     * Initializes the main network again on every call, then each listed network in list order,
     * all with the Context in primary.
     */
    fun handleAdNetworkResponse(adNetworkListModel: AdNetworkListModel, token: String) {
        DebugLog.log(
            Log.DEBUG,
            DebugLog.tag("InitAdNetworks"),
            "on ad network response " + adNetworkListModel.adNets.size,
            null
        )
        initTapsell(token)
        for (adNetwork: AdNetworkModel in adNetworkListModel.adNets) {
            AdNetworkInitializer.getInstance().initialize(
                primary as Context,
                adNetwork.adNetwork, adNetwork
            )
        }
    }

    /**
     * The flag is ignored and both slots stay null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 17 keeps the API client in primary and a process-wide adapter in secondary.
     */
    constructor(context: Context) {
        kind = 17
        val options = ClientOptions.DEFAULT
        val client = ApiClient(context, options)
        primary = client
        // The adapter is created at most once, under the class lock, and from the application
        // context, so it does not hold on to a shorter-lived context.
        secondary = synchronized(CallbackAdapter::class.java) {
            if (CallbackAdapter.instance == null) {
                CallbackAdapter.instance = CallbackAdapter(context.applicationContext)
            }
            CallbackAdapter.instance
        }
    }

    /**
     * Kind 0 initializes the main network, replays any cached network list, and then requests a
     * fresh list asynchronously; primary must be set before initTapsell, which casts it.
     */
    constructor(context: Context, tapsellKey: String) {
        kind = 0
        primary = context
        initTapsell(tapsellKey)

        DebugLog.log(
            Log.DEBUG,
            DebugLog.tag("InitAdNetworks"),
            "load from cache",
            null
        )
        val cacheValue = PreferenceStore.getInstance().getString("PREF_AD_NETWORK_CONFIG")
        try {
            // A missing or malformed cache entry is ignored, leaving secondary null so that no
            // cached networks are initialized.
            secondary = Gson().fromJson<AdNetworkListModel>(cacheValue, JsonType(AdNetworkListModel::class.java))
        } catch (e: Exception) {
        }
        (secondary as AdNetworkListModel?)?.let {
            handleAdNetworkResponse(it, tapsellKey)
        }

        DebugLog.log(Log.DEBUG, DebugLog.tag("InitAdNetworks"), "get ad networks", null)
        val callback = AdNetworkListCallback(this, tapsellKey)
        DebugLog.log(Log.INFO, DebugLog.tag("WebServices"), "get ad network list", null)
        // The server base comes from a system property when one is set; the request body is the
        // device information serialized as JSON, with the key placed in the path.
        val request = Request.Builder()
            .url(System.getProperty("adserver.base", "https://plus.tapsell.ir/") + "{appId}/ids".replace("{appId}", tapsellKey))
            .header("platform", "android")
            .header("sdk-version-name", "2.3.2")
            .header("sdk-version-code", 200300299.toString())
            .post(RequestBody.create(HttpClientProvider.jsonMediaType, Gson().toJson(DeviceInfoProvider.getInstance().info)))
            .build()
        // Enqueued, so the constructor returns before the response arrives and the callback
        // receives the result.
        HttpClientProvider.client().newCall(request).enqueue(callback)
    }

    /**
     * The flag is ignored; both slots are stored as given.
     */
    constructor(primary: Any?, secondary: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Kind 10 collects "type=value" entries through appendParam for toString.
     */
    constructor(owner: Any?) {
        kind = 10
        secondary = owner
        primary = ArrayList<String>()
    }

    /**
     * Kind 8 wires every player event listener to the shared state and applies its audio
     * attributes before the player is stored and used.
     */
    constructor(state: PlayerState) {
        kind = 8
        primary = state
        val player = MediaPlayer()
        player.setOnPreparedListener(PreparedListener(state, 0))
        player.setOnCompletionListener(CompletionListener(state, 0))
        player.setOnSeekCompleteListener(SeekCompleteListener(state))
        player.setOnErrorListener(ErrorListener(state, 0))
        player.setOnBufferingUpdateListener(BufferingUpdateListener(state))
        player.setAudioAttributes(state.audioContext.toAudioAttributes())
        secondary = player
    }

    /**
     * Kinds 9 and 16 get their own containers, with 16 using synchronized weak maps for
     * notifyPendingResults; any other kind gets a map and a holder for the lock table.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            9 -> {
                primary = LongSparseArray<Any>()
                secondary = PriorityQueue<Any>()
            }
            16 -> {
                primary = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())
                secondary = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())
            }
            else -> {
                primary = HashMap<Any, Any>()
                secondary = Holder(2)
            }
        }
    }

    /**
     * Kind 7 starts with an empty map, so method calls made before the channel has a handler
     * return {}.
     */
    constructor(channel: KeyboardStateChannel) {
        kind = 7
        secondary = channel
        primary = HashMap<Any, Any>()
    }

    /**
     * Kind 12 registers itself on the channel through a proxy; secondary stays null.
     */
    constructor(messenger: Messenger, packageManager: PackageManager) {
        kind = 12
        val handler = HandlerProxy(this, 6)
        primary = packageManager
        ChannelBinding(messenger, "flutter/processtext", DefaultMethodCodec.INSTANCE).setHandler(handler)
    }

    /**
     * Kind 15 pairs the logger with an empty pool map filled by ensureSoundPool.
     */
    constructor(logger: PlayerLogger) {
        kind = 15
        primary = logger
        secondary = HashMap<AudioAttributes, SoundPoolWrapper>()
    }
}
