package app.belvonix.android

/**
 * El sıkışma sonrası çift yönlü şifreli kanal: [sendKey] ile gönderir,
 * [receiveKey] ile alır; gönderilen her çerçevede nonce sayacı bir artar.
 */
class NoiseTransport(
    private val sendKey: ByteArray,
    private val receiveKey: ByteArray,
) {
    private var sendCounter = 0L

    /** Düz metni şifreler; çerçevenin nonce'u bu tarafın sayacıdır (0, 1, 2, …). */
    fun encrypt(plaintext: ByteArray): NoiseCipherFrame {
        val nonce = sendCounter++
        val sealed = ChaCha20Poly1305.seal(sendKey, NoiseIk.makeNonce(nonce), ByteArray(0), plaintext)
        return NoiseCipherFrame(nonce = nonce, ciphertext = Base64Codec.encode(sealed))
    }

    /** Karşı tarafın çerçevesini çözer; değiştirilmiş çerçevede hata fırlatır. */
    fun decrypt(frame: NoiseCipherFrame): ByteArray =
        ChaCha20Poly1305.open(receiveKey, NoiseIk.makeNonce(frame.nonce), ByteArray(0), Base64Codec.decode(frame.ciphertext))
}
