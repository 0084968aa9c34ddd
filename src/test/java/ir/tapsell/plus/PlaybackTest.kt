/*
 * Tests a `MultiTypeWrapper` in two roles under Robolectric. Built over a `PlayerState`, it drives
 * a `MediaPlayer` through source, prepare, start, seek and pause. Built over a `PlayerLogger`, it
 * keeps one `SoundPoolWrapper` per audio configuration. The shadow player reports preparation and
 * seek completion through callbacks posted to the main looper, so each test idles that looper
 * before checking the state those callbacks set.
 */
package ir.tapsell.plus

import android.media.AudioAttributes.USAGE_ALARM
import android.media.MediaPlayer
import android.os.Looper.getMainLooper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh logger and
     * player state.
     */
    private val logger = PlayerLogger(RuntimeEnvironment.getApplication())
    private val state = PlayerState(logger, AudioContextConfig())

    /**
     * Builds a backend prepared on `url`, whose shadow player reports `duration` milliseconds.
     */
    private fun prepared(url: String, duration: Int) = MultiTypeWrapper(state).apply {
        // The shadow player looks up media info by data source, so it is registered before
        // `setSource` hands the URL to the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), MediaInfo(duration, 0))
        setSource(UrlSource(url))
        prepare()
        // Runs the queued prepared callback, after which `state.prepared` is expected to be true.
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun playsAtTheRateAndSeeks() {
        // The rate is set before preparing, so the speed assertion below checks that it reaches
        // the player once playback starts.
        state.rate = 2f
        val backend = prepared("song.mp3", 5000)
        // `secondary` exposes the underlying player so the test can read its real playing flag and
        // playback params.
        val player = backend.secondary as MediaPlayer
        backend.start()
        assertTrue(state.prepared && player.isPlaying)
        assertEquals(2f, player.playbackParams.speed)
        backend.seekTo(1200)
        // Seek completion arrives through the looper just like preparation does.
        shadowOf(getMainLooper()).idle()
        assertTrue(state.seekCompleted)
        backend.pause()
        assertFalse(player.isPlaying)
        // 5000 is the duration given to the shadow's media info in `prepared`.
        assertEquals(5000, backend.getDuration())
    }

    @Test
    fun durationOfMinusOneIsUnknown() {
        // A reported duration of -1 comes back as null from `getDuration` and is flagged as
        // unknown, rather than passed through as a number.
        val backend = prepared("live", -1)
        assertNull(backend.getDuration())
        assertTrue(backend.hasUnknownDuration())
    }

    @Test
    fun equalAttributesShareOneSoundPool() {
        val manager = MultiTypeWrapper(logger)
        // In this role `secondary` is the map of pools keyed by configuration.
        val pools = manager.secondary as Map<*, SoundPoolWrapper>
        // Two equal default configs must reuse one pool; `single()` throws if a second one was
        // made.
        repeat(2) { manager.ensureSoundPool(AudioContextConfig()) }
        val first = pools.values.single()
        // An alarm usage differs from the default, so it adds a second entry.
        manager.ensureSoundPool(AudioContextConfig(USAGE_ALARM))
        assertEquals(2, pools.size)
        val id = first.soundPool.load("/a.ogg", 1)
        first.soundPool.load("/b.ogg", 1)
        // `notifyPathLoaded` fires the load callbacks: one load succeeds and one fails.
        shadowOf(first.soundPool).notifyPathLoaded("/a.ogg", true)
        shadowOf(first.soundPool).notifyPathLoaded("/b.ogg", false)
        // Only the id whose load succeeded is recorded, so the failed `/b.ogg` id is absent.
        assertEquals(setOf(id), first.loadedSoundIds)
    }
}
