/*
 * Receives the ad server's network list and records which ad networks have started.
 * AdNetworkListCallback reads the OkHttp response and parses it with Gson. On success it caches
 * the raw JSON in the app's shared preferences through PreferenceStore, then hands the parsed list
 * and the key to the wrapper. AdNetworkInitializer keeps each started network's params and sets
 * PreferenceStore's context, which is the only place the context is set here. Because
 * `preferences` dereferences that context with `!!`, the store cannot be read or written before a
 * network has started. DebugLog sends every message to logcat under a tag prefixed "Ads.".
 */
package ir.tapsell.plus

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import ir.tapsell.plus.model.AdNetworkEnum
import ir.tapsell.plus.model.AdNetworkListModel
import ir.tapsell.plus.model.AdNetworkModel
import ir.tapsell.plus.model.AdNetworkParamsModel
import java.io.IOException
import java.lang.reflect.ParameterizedType
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response

object DebugLog {
    fun log(level: Int, tag: String, message: String, error: Throwable?) {
        // The stack trace is appended on a new line only when an error is given; otherwise the
        // message is logged as is.
        Log.println(level, tag, if (error == null) message else message + "\n" + Log.getStackTraceString(error))
    }

    /**
     * For example, tag("WebServices") gives "Ads.WebServices".
     */
    fun tag(name: String) = "Ads.$name"
}

/**
 * Starts ad networks. Their SDKs are outside services, not part of this project: starting one keeps
 * its params (the latest per network) in [started] and logs it.
 */
class AdNetworkInitializer {
    /**
     * Insertion-ordered. Starting a network again replaces its params but keeps its first
     * position.
     */
    val started = LinkedHashMap<AdNetworkEnum, AdNetworkParamsModel>()

    /**
     * Synchronized on the singleton, so concurrent starts cannot interleave their writes to the
     * map.
     */
    @Synchronized
    fun initialize(context: Context, network: AdNetworkEnum, model: AdNetworkModel) {
        // The application context is kept rather than the caller's context, so the store does not
        // hold on to an activity.
        PreferenceStore.getInstance().context = context.applicationContext
        started[network] = model.params
        DebugLog.log(Log.INFO, DebugLog.tag("InitAdNetworks"), "started $network with ${model.params}", null)
    }

    companion object {
        private val instance = AdNetworkInitializer()

        fun getInstance() = instance
    }
}

class PreferenceStore {
    internal var context: Context? = null

    /**
     * Looked up again on every access. It throws NullPointerException until initialize has set the
     * context.
     */
    private val preferences get() = context!!.getSharedPreferences("ads_preferences", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    /**
     * apply() writes to disk in the background, but the new value is readable at once.
     */
    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    companion object {
        private val instance = PreferenceStore()

        fun getInstance() = instance
    }
}

/**
 * Presents rawType as a ParameterizedType that has no type arguments and no owner type.
 */
class JsonType(private val rawType: Class<*>) : ParameterizedType {
    override fun getRawType() = rawType

    override fun getActualTypeArguments() = emptyArray<java.lang.reflect.Type>()

    override fun getOwnerType() = null
}

object HttpClientProvider {
    val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * A single client is shared, so its dispatcher's runningCallsCount covers every request. The
     * tests wait on that count.
     */
    private val client = OkHttpClient()

    fun client() = client
}

class DeviceInfo(val manufacturer: String, val model: String, val osVersion: String, val sdkInt: Int)

class DeviceInfoProvider {
    /**
     * Read once, when the singleton is created.
     */
    val info = DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)

    companion object {
        private val instance = DeviceInfoProvider()

        fun getInstance() = instance
    }
}

/** Caches a list that parses under "PREF_AD_NETWORK_CONFIG" and hands it on; failures are logged and change nothing. */
class AdNetworkListCallback(val wrapper: MultiTypeWrapper, val key: String) : Callback {
    override fun onFailure(call: Call, e: IOException) = fail("ad network list request failed", e)

    override fun onResponse(call: Call, response: Response) {
        // use() closes the body after it is read. takeIf turns a non-2xx body into null, so a 404,
        // for example, logs "answered 404".
        val body = response.use { it.body!!.string().takeIf { _ -> it.isSuccessful } }
            ?: return fail("ad network list answered ${response.code}", null)
        val list = try {
            // Malformed JSON such as "{bad" makes Gson throw a RuntimeException, which is caught
            // below. In that case nothing is cached and nothing is handed on.
            Gson().fromJson(body, AdNetworkListModel::class.java)
        } catch (e: RuntimeException) {
            return fail("ad network list does not parse", e)
        }
        // The body is cached only after it has parsed, and before it is handed on. The stored
        // config is therefore always one that parsed here.
        PreferenceStore.getInstance().putString("PREF_AD_NETWORK_CONFIG", body)
        wrapper.handleAdNetworkResponse(list, key)
    }

    /**
     * Logged at ERROR under "Ads.WebServices". The callback then returns Unit, with no other
     * effect.
     */
    private fun fail(message: String, e: Throwable?) = DebugLog.log(Log.ERROR, DebugLog.tag("WebServices"), message, e)
}
