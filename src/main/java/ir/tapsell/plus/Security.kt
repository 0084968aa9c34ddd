/*
 * Holders for encryption state. CipherStore keeps a context, a CipherFactory and the storage
 * Cipher once one is set. LockEntry pairs a ReentrantLock with a count of the threads interested
 * in it, and AesKeyParams pairs a key size with a KeyVariant.
 */
package ir.tapsell.plus

import android.content.Context
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher

enum class KeyVariant {
    TINK, CRUNCHY, LEGACY, NO_PREFIX
}

data class AesKeyParams(val keySize: Int, val variant: KeyVariant)

class LockEntry {
    @JvmField
    var interestedThreads = 0

    @JvmField
    val mutex: Lock = ReentrantLock()
}

interface ResultCallback {
    fun onSuccess(result: Any?)
    fun onError(e: Exception)
}

class CipherStore(@JvmField val context: Context, @JvmField val cipherFactory: CipherFactory) {
    @JvmField
    var storageCipher: Cipher? = null
}

class CipherFactory {
    /**
     * Returns the cipher it is given, unchanged; the context is not read.
     */
    fun create(context: Context, cipher: Cipher?): Cipher? = cipher
}
