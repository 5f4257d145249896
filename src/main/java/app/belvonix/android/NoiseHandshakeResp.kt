package app.belvonix.android

/** Yanıtlayıcı → başlatıcı. */
data class NoiseHandshakeResp(
    val respEPub: String,
    val encPayload: String,
)
