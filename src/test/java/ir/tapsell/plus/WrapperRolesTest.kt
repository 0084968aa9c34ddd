/*
 * Tests `MultiTypeWrapper` in the roles its constructor arguments select. These roles are a
 * `toString` builder, an AES key-parameter builder, a keyed lock registry with a pool of spare
 * entries, a biometric callback that installs a cipher in storage, a flow that emits start values
 * before its upstream, and a reader of one preference key. Tests reach internal state by casting
 * `primary` and `secondary`, so they depend on which object each role stores there. The `first`
 * helper takes one value from a flow and then stops collection.
 */
package ir.tapsell.plus

import android.hardware.biometrics.BiometricPrompt.AuthenticationResult
import android.hardware.biometrics.BiometricPrompt.CryptoObject
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WrapperRolesTest {
    /**
     * Its simple name gives the `Foo{` prefix the pairs test expects.
     */
    class Foo

    @Test
    fun buildsPairs() {
        val pairs = MultiTypeWrapper(Foo())
        // Pairs print in append order, and a null value prints as `null`.
        pairs.appendParam(1, "a")
        pairs.appendParam(null, "b")
        assertEquals("Foo{a=1, b=null}", pairs.toString())
    }

    @Test
    fun makesKeyParamsOnlyFromAValidSizeAndAVariant() {
        // The size and the variant must both be valid before parameters can be made. A size of 24
        // is refused, and 32 is accepted.
        val keys = MultiTypeWrapper(0, false)
        assertThrows(GeneralSecurityException::class.java) { keys.setKeySize(24) }
        assertThrows(GeneralSecurityException::class.java) { keys.createKeyParameters() }
        keys.setKeySize(32)
        // A valid size alone is not enough; the variant is still unset here.
        assertThrows(GeneralSecurityException::class.java) { keys.createKeyParameters() }
        keys.secondary = KeyVariant.TINK
        assertEquals(AesKeyParams(32, KeyVariant.TINK), keys.createKeyParameters())
    }

    @Test
    fun releasesLocksAndPoolsAtMostTen() {
        val locks = MultiTypeWrapper(0)
        // In this role `primary` maps keys to entries and `secondary` holds the queue of pooled
        // entries.
        val entries = locks.primary as HashMap<String, LockEntry>
        val pool = (locks.secondary as Holder).queue as ArrayDeque<*>
        // Two interested threads and a mutex held twice model two holders of key `k`.
        val entry = LockEntry().apply { interestedThreads = 2; repeat(2) { mutex.lock() } }
        entries["k"] = entry
        locks.releaseLock("k")
        // After the first release one thread is still interested, so the entry stays mapped.
        assertSame(entry, entries["k"])
        locks.releaseLock("k")
        // The last release removes the key, fully unlocks the mutex and moves the entry into the
        // pool.
        assertFalse("k" in entries || (entry.mutex as ReentrantLock).isLocked)
        assertSame(entry, pool.single())
        // Releasing a key that is no longer mapped throws rather than being ignored.
        assertThrows(NullPointerException::class.java) { locks.releaseLock("k") }
        entries["k"] = LockEntry()
        // A fresh entry, with no interested thread and an unheld mutex, makes release throw
        // `IllegalStateException`.
        assertThrows(IllegalStateException::class.java) { locks.releaseLock("k") }
        // 12 more released entries join the one already pooled, but the pool stops growing at 10.
        repeat(12) { entries["$it"] = LockEntry().apply { interestedThreads = 1; mutex.lock() }; locks.releaseLock("$it") }
        assertEquals(10, pool.size)
    }

    @Test
    fun unlocksStorageAfterAuthentication() {
        val told = ArrayList<Any?>()
        val callback = object : ResultCallback {
            override fun onSuccess(result: Any?) { told += "success" }
            override fun onError(e: Exception) { told += e }
        }
        val store = CipherStore(RuntimeEnvironment.getApplication(), CipherFactory())
        val unlock = MultiTypeWrapper(callback, store, 0, false)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A successful result carrying a cipher installs that cipher in the store and then reports
        // success.
        unlock.onSuccess(AuthenticationResult(CryptoObject(cipher), 2))
        assertSame(cipher, store.storageCipher)
        assertEquals(listOf("success"), told)
        told.clear()
        // With no crypto object the failure reaches `onError` as a `NullPointerException` instead
        // of escaping `onSuccess`.
        unlock.onSuccess(AuthenticationResult(null, 2))
        assertTrue(told.single() is NullPointerException)
    }

    /**
     * Returns the first emitted value. The sentinel "none" tells "nothing emitted" apart from an
     * emitted null.
     */
    private fun first(flow: ValueFlow): Any? = runBlocking {
        var value: Any? = "none"
        // `error` aborts collection after one value, and `runCatching` swallows that abort.
        runCatching { flow.collect { value = it; error("first") } }
        value
    }

    @Test
    fun collectsStartValuesThenUpstream() {
        val seen = ArrayList<Any?>()
        val upstream = object : ValueFlow {
            override suspend fun collect(collector: ValueCollector) = collector.emit("upstream")
        }
        val start: suspend ValueCollector.() -> Unit = { emit("start") }
        // The start block runs inside `collect` before the upstream is collected.
        runBlocking { MultiTypeWrapper(start, upstream, 5, false).collect { seen += it } }
        assertEquals(listOf("start", "upstream"), seen)
    }

    @Test
    fun readsOnePreferenceKey() {
        // Each run uses its own temporary directory, so no earlier preferences leak in.
        val file = File(createTempDirectory().toFile(), "settings.preferences_pb")
        val store = PreferenceDataStoreFactory.create(produceFile = { file })
        val name = stringPreferencesKey("name")
        runBlocking { store.edit { it[name] = "value" } }
        assertEquals("value", first(MultiTypeWrapper(DataStoreFlow(store), name, 0, false)))
        // A key that was never written yields an emitted null, not the "none" sentinel.
        assertNull(first(MultiTypeWrapper(DataStoreFlow(store), stringPreferencesKey("other"), 0, false)))
        // A non-empty file shows the edit was written to disk.
        assertTrue(file.length() > 0)
    }
}
