package ir.tapsell.plus

import android.content.Context
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher

/** The prefixes an AES key's output can take. */
enum class KeyVariant {
    TINK, CRUNCHY, LEGACY, NO_PREFIX
}

data class AesKeyParams(val keySize: Int, val variant: KeyVariant)

/** A lock shared by the holders interested in one key. */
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

/** Secure storage whose cipher is built once biometric authentication unlocks one. */
class CipherStore(@JvmField val context: Context, @JvmField val cipherFactory: CipherFactory) {
    @JvmField
    var storageCipher: Cipher? = null
}

class CipherFactory {
    /** The storage cipher for [context], from the cipher that authentication unlocked. */
    fun create(context: Context, cipher: Cipher?): Cipher? = cipher
}
