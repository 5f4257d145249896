/*
 * Each call writes its result into a new 32-byte array, reading the key inputs as 32 bytes from
 * offset 0.
 */
package app.belvonix.android

import org.bouncycastle.math.ec.rfc7748.X25519 as Rfc7748

/** RFC 7748 X25519 (Bouncy Castle); girdiler ve çıktılar 32 bayt. */
object X25519 {
    fun publicFromPrivate(priv: ByteArray): ByteArray =
        ByteArray(32).also { Rfc7748.scalarMultBase(priv, 0, it, 0) }

    fun sharedSecret(priv: ByteArray, pub: ByteArray): ByteArray =
        ByteArray(32).also { Rfc7748.scalarMult(priv, 0, pub, 0, it, 0) }
}
