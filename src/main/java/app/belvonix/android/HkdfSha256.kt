/*
 * A new generator is made per call and fills exactly length bytes in one extract-and-expand pass;
 * HKDF caps output at 255 × 32 bytes for SHA-256.
 */
package app.belvonix.android

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/** RFC 5869 HKDF, HMAC-SHA256 ile (Bouncy Castle). */
object HkdfSha256 {
    fun derive(salt: ByteArray, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(ikm, salt, info))
        return ByteArray(length).also { hkdf.generateBytes(it, 0, length) }
    }
}
