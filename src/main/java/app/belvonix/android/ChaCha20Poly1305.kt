/*
 * Both seal and open go through run, which builds a new Bouncy Castle cipher on each call, so no
 * state carries over. The 128 is the tag size in bits; getOutputSize gives input plus 16 bytes
 * when sealing and input minus 16 when opening, and doFinal performs the tag check.
 */
package app.belvonix.android

import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.modes.ChaCha20Poly1305 as Aead

/** RFC 8439 AEAD (Bouncy Castle): çıktı şifreli metin + 16 baytlık etiket; etiket tutmazsa [open] hata fırlatır. */
object ChaCha20Poly1305 {
    fun seal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray =
        run(true, key, nonce, aad, plaintext)

    fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertextAndTag: ByteArray): ByteArray =
        run(false, key, nonce, aad, ciphertextAndTag)

    private fun run(encrypt: Boolean, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray {
        val aead = Aead()
        aead.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val out = ByteArray(aead.getOutputSize(input.size))
        val n = aead.processBytes(input, 0, input.size, out, 0)
        aead.doFinal(out, n)
        return out
    }
}
