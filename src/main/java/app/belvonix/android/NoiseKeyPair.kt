package app.belvonix.android

/** X25519 anahtar çifti: ham 32 baytlık özel/açık anahtar ve açık anahtarın Base64 biçimi. */
class NoiseKeyPair(
    val privateKey: ByteArray,
    val publicKey: ByteArray,
    val publicKeyBase64: String,
)
