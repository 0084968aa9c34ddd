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
import java.lang.reflect.Type
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response

object DebugLog {
    /** Writes [message] to the Android log at [level] (a `Log` priority), with [error]'s trace when given. */
    fun log(level: Int, tag: String, message: String, error: Throwable?) {
        Log.println(level, tag, if (error == null) message else message + "\n" + Log.getStackTraceString(error))
    }

    fun tag(name: String): String = "Plus.$name"
}

/**
 * Starts ad networks. The networks' own SDKs are ad services that are not part of this project, so
 * starting one records it with its params (the latest per network) and logs it.
 */
class AdNetworkInitializer private constructor() {
    val started = LinkedHashMap<AdNetworkEnum, AdNetworkParamsModel>()

    @Synchronized
    fun initialize(context: Context, network: AdNetworkEnum, model: AdNetworkModel) {
        PreferenceStore.getInstance().context = context.applicationContext
        started[network] = model.params
        DebugLog.log(Log.INFO, DebugLog.tag("InitAdNetworks"), "started $network with ${model.params}", null)
    }

    companion object {
        private val instance = AdNetworkInitializer()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** The app's shared preferences. */
class PreferenceStore private constructor() {
    internal var context: Context? = null

    private val preferences get() = context!!.getSharedPreferences("plus_preferences", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    companion object {
        private val instance = PreferenceStore()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** The type Gson reads for [rawType]. */
class JsonType(private val rawType: Class<*>) : ParameterizedType {
    override fun getRawType(): Type = rawType

    override fun getActualTypeArguments(): Array<Type> = emptyArray()

    override fun getOwnerType(): Type? = null
}

object HttpClientProvider {
    val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    private val client = OkHttpClient()

    fun client(): OkHttpClient = client
}

/** A few facts about the device, sent with the ad network request. */
data class DeviceInfo(val manufacturer: String, val model: String, val osVersion: String, val sdkInt: Int)

class DeviceInfoProvider private constructor() {
    val info = DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)

    companion object {
        private val instance = DeviceInfoProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}

/**
 * Takes the ad server's answer: a list that parses is cached under "PREF_AD_NETWORK_CONFIG" for the
 * next start and handed to the wrapper. Failures are logged and change nothing.
 */
class AdNetworkListCallback(private val wrapper: MultiTypeWrapper, private val key: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        DebugLog.log(Log.ERROR, DebugLog.tag("WebServices"), "ad network list request failed", e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = it.body?.string()
            if (!it.isSuccessful || body == null) {
                DebugLog.log(Log.ERROR, DebugLog.tag("WebServices"), "ad network list answered ${it.code}", null)
                return
            }
            val list = try {
                Gson().fromJson(body, AdNetworkListModel::class.java)
            } catch (e: RuntimeException) {
                DebugLog.log(Log.ERROR, DebugLog.tag("WebServices"), "ad network list does not parse", e)
                return
            }
            PreferenceStore.getInstance().putString("PREF_AD_NETWORK_CONFIG", body)
            wrapper.handleAdNetworkResponse(list, key)
        }
    }
}
