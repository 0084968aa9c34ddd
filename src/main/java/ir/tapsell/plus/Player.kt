package ir.tapsell.plus

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.util.Log

/** What a media player backend does; [MultiTypeWrapper] of kind 8 drives a `MediaPlayer` with it. */
interface PlayerBackend {
    fun setSource(source: PlayerSource)
    fun prepare()
    fun start()
    fun pause()
    fun stop()
    fun seekTo(pos: Int)
    fun setVolume(left: Float, right: Float)
    fun setRate(rate: Float)
    fun setLooping(looping: Boolean)
    fun getDuration(): Int?
    fun getCurrentPosition(): Int?
    fun hasUnknownDuration(): Boolean
    fun applyAudioContext(audioContext: AudioContextConfig)
    fun reset()
    fun release()
}

/** Holds the app context that players use, and logs what they do. */
class PlayerLogger(@JvmField val context: Context) {
    fun info(message: String) {
        Log.i("AudioPlayer", message)
    }
}

/** Audio settings of a player or a sound pool. */
data class AudioContextConfig(
    @JvmField val usage: Int = AudioAttributes.USAGE_MEDIA,
    @JvmField val contentType: Int = AudioAttributes.CONTENT_TYPE_MUSIC,
    @JvmField val stayAwake: Boolean = false,
) {
    fun toAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()
}

/** One player's settings, and what its player has reported. */
class PlayerState(@JvmField val owner: PlayerLogger, @JvmField val audioContext: AudioContextConfig) {
    @JvmField
    var rate = 1f
    var prepared = false
    var completed = false
    var seekCompleted = false
    var bufferedPercent = 0
    /** The last error as (what, extra). */
    var lastError: Pair<Int, Int>? = null
}

class PreparedListener(private val state: PlayerState, private val mode: Int) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        state.prepared = true
    }
}

class CompletionListener(private val state: PlayerState, private val mode: Int) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        state.completed = true
    }
}

class SeekCompleteListener(private val state: PlayerState) : MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(mp: MediaPlayer) {
        state.seekCompleted = true
    }
}

class ErrorListener(private val state: PlayerState, private val mode: Int) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        state.lastError = what to extra
        return true
    }
}

class BufferingUpdateListener(private val state: PlayerState) : MediaPlayer.OnBufferingUpdateListener {
    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        state.bufferedPercent = percent
    }
}

/** Where a player reads its media from. */
interface PlayerSource {
    fun applyTo(player: MediaPlayer)
}

/** Media at a URL or a file path. */
class UrlSource(private val url: String) : PlayerSource {
    override fun applyTo(player: MediaPlayer) {
        player.setDataSource(url)
    }
}

/** A sound pool and the ids of the sounds that have finished loading in it. */
class SoundPoolWrapper(@JvmField val soundPool: SoundPool) {
    val loadedSoundIds: MutableSet<Int> = HashSet()
}

/** Marks a sound loaded when its load succeeds (status 0), logging through the manager's logger. */
class LoadCompleteListener(private val manager: MultiTypeWrapper, private val wrapper: SoundPoolWrapper) :
    SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        (manager.primary as PlayerLogger).info("Loaded sound $sampleId with status $status")
        if (status == 0) {
            wrapper.loadedSoundIds.add(sampleId)
        }
    }
}
