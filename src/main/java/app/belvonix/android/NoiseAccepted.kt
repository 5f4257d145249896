package app.belvonix.android

/** Yanıtlayıcının el sıkışma sonucu: başlatıcıya gidecek yanıt, transport ve başlatıcının sabit anahtarı ile payload'u. */
class NoiseAccepted(
    val resp: NoiseHandshakeResp,
    val transport: NoiseTransport,
    val initiatorStatic: ByteArray,
    val initiatorPayload: ByteArray,
)
