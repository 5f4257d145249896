package app.belvonix.android

/**
 * Handshake tamamlandıktan sonra taşınan şifreli gövde.
 */
data class NoiseCipherFrame(
    val nonce: Long,
    val ciphertext: String,
)
