package ir.tapsell.plus

import android.media.AudioAttributes
import android.media.SoundPool
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundPoolTest {
    @Test
    fun equalAttributesShareOnePoolAndLoadsAreMarked() {
        val manager = MultiTypeWrapper(PlayerLogger(RuntimeEnvironment.getApplication()))
        val pools = manager.secondary as HashMap<AudioAttributes, SoundPoolWrapper>
        manager.ensureSoundPool(AudioContextConfig())
        val first = pools.values.single()
        manager.ensureSoundPool(AudioContextConfig())
        assertSame(first, pools.values.single())
        manager.ensureSoundPool(AudioContextConfig(usage = AudioAttributes.USAGE_ALARM))
        assertEquals(2, pools.size)
        assertNotSame(first, pools[AudioContextConfig(usage = AudioAttributes.USAGE_ALARM).toAudioAttributes()])

        val pool: SoundPool = first.soundPool
        val ok = pool.load("/sounds/ok.ogg", 1)
        val bad = pool.load("/sounds/bad.ogg", 1)
        shadowOf(pool).notifyPathLoaded("/sounds/ok.ogg", true)
        shadowOf(pool).notifyPathLoaded("/sounds/bad.ogg", false)
        assertEquals(setOf(ok), first.loadedSoundIds)
        assertNotSame(ok, bad)
    }
}
