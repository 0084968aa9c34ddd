/*
 * Media playback support. PlayerBackend lists the operations a player offers. PlayerState records
 * what MediaPlayer's callbacks report, and each listener class writes one of its fields.
 * AudioContextConfig builds AudioAttributes, and UrlSource sets a URL as the data source.
 * LoadCompleteListener logs each SoundPool load and records the successful ones in
 * SoundPoolWrapper.
 */
package ir.tapsell.plus

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.util.Log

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
class PlayerLogger(val context: Context) {
    /**
     * Logs at info level under the tag "AudioPlayer".
     */
    fun info(message: String) = Log.i("AudioPlayer", message)
}

data class AudioContextConfig(
    val usage: Int = AudioAttributes.USAGE_MEDIA,
    val contentType: Int = AudioAttributes.CONTENT_TYPE_MUSIC,
    val stayAwake: Boolean = false,
) {
    /**
     * The defaults give attributes with USAGE_MEDIA and CONTENT_TYPE_MUSIC.
     */
    fun toAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()
}

class PlayerState(val owner: PlayerLogger, val audioContext: AudioContextConfig) {
    /**
     * 1f is normal speed.
     */
    var rate = 1f
    var prepared = false
    /**
     * The listeners only set these flags; nothing here clears them again.
     */
    var completed = false
    var seekCompleted = false
    /**
     * The latest percentage MediaPlayer reported, from 0 to 100.
     */
    var bufferedPercent = 0
    /**
     * MediaPlayer's what and extra codes from the most recent error.
     */
    var lastError: Pair<Int, Int>? = null
}

class PreparedListener(val state: PlayerState, val mode: Int) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) { state.prepared = true }
}

class CompletionListener(val state: PlayerState, val mode: Int) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) { state.completed = true }
}

class SeekCompleteListener(val state: PlayerState) : MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(mp: MediaPlayer) { state.seekCompleted = true }
}

class ErrorListener(val state: PlayerState, val mode: Int) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        state.lastError = what to extra
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true
    }
}

class BufferingUpdateListener(val state: PlayerState) : MediaPlayer.OnBufferingUpdateListener {
    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) { state.bufferedPercent = percent }
}

interface PlayerSource {
    fun applyTo(player: MediaPlayer)
}

class UrlSource(val url: String) : PlayerSource {
    /**
     * MediaPlayer accepts a data source only in its idle state, and setDataSource can throw
     * IOException.
     */
    override fun applyTo(player: MediaPlayer) = player.setDataSource(url)
}

class SoundPoolWrapper(val soundPool: SoundPool) {
    val loadedSoundIds = HashSet<Int>()
}

/** Marks a sound loaded when its load succeeds (status 0). */
class LoadCompleteListener(val manager: MultiTypeWrapper, val wrapper: SoundPoolWrapper) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        (manager.primary as PlayerLogger).info("Loaded sound $sampleId, status $status")
        // A failed load is logged but not added to the set.
        if (status == 0) wrapper.loadedSoundIds.add(sampleId)
    }
}
