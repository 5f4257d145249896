package app.belvonix.android

/** Başlatıcı → yanıtlayıcı. */
data class NoiseHandshakeInit(
    val protocol: String,
    /** Başlatıcı geçici açık anahtarı (düz). */
    val ePub: String,
    /**
     * AEAD(s_init_pub raw 32) ciphertext(32) + tag(16) + AEAD(payload) ciphertext + tag.
     * Tek `base64` alan.
     */
    val encStaticAndPayload: String,
)
