/*
 * Runs a two-message handshake between an initiator and a responder that both know the responder's
 * static X25519 public key. createInitiator builds the first message and returns a pending object
 * whose closure finishes the handshake from the responder's reply. acceptHandshake reads that
 * first message and produces the reply in one call. Both sides keep a running hash h, which serves
 * as AEAD associated data, and a chaining key that mixKey advances after every Diffie-Hellman
 * result, so each step must run in the same order on both sides. The final mixKey split yields the
 * two NoiseTransport keys, placed in opposite order on each side.
 */
package app.belvonix.android

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Noise_IK_25519_ChaChaPoly_SHA256 el sıkışması.
 *
 * Şifreleme primitifi (ChaCha20-Poly1305 + HKDF-SHA256), protokol dizesi,
 * Noise simetrik durum akışı (`mixHash`/`mixKey` adımları) ve nonce kuralı
 * (bu tek-shot handshake için hep sıfır) her iki tarafta da aynı.
 *
 * Taşıma bu sınıfın içine karışmıyor — yalnız iki partinin açık anahtarları
 * ([NoiseKeyPair]) verilerek el sıkışma tamamlanıyor.
 *
 * Her iki taraf da el sıkışma için GEÇİCİ (ephemeral) anahtar kullanır;
 * başlatıcının sabit açık anahtarı handshake içinde şifreli iletilir.
 */
object NoiseIk {
    /**
     * Both sides check this string and hash it into the initial chaining key, so changing it stops
     * interoperation with peers that still use the old value.
     */
    const val PROTOCOL = "Noise_IK_25519_ChaChaPoly_SHA256"
    private val PROTOCOL_BYTES = PROTOCOL.toByteArray(Charsets.UTF_8)

    /**
     * One shared instance, used only to fill fresh private keys in generateKeyPair.
     */
    private val RNG = SecureRandom()

    /** Rastgele X25519 anahtar çifti üretir (geçici ephemeral ya da test amaçlı). */
    fun generateKeyPair(): NoiseKeyPair {
        val priv = ByteArray(32).also { RNG.nextBytes(it) }
        return keyPairFromPrivateKey(priv)
    }

    /**
     * Var olan 32 baytlık X25519 özel anahtarından tam çift türetir —
     * kullanıcının sabit (persistent) anahtarını yeniden kurmak için.
     */
    fun keyPairFromPrivateKey(rawPrivateKey: ByteArray): NoiseKeyPair {
        require(rawPrivateKey.size == 32) { "X25519 özel anahtar 32 bayt olmalı (gelen: ${rawPrivateKey.size})" }
        // Copied so that later changes to the caller's array do not alter the returned pair, and
        // the other way round.
        val priv = rawPrivateKey.copyOf()
        val pub = X25519.publicFromPrivate(priv)
        return NoiseKeyPair(
            privateKey = priv,
            publicKey = pub,
            publicKeyBase64 = Base64Codec.encode(pub),
        )
    }

    /** Base64 biçimli 32 baytlık özel anahtardan [keyPairFromPrivateKey]'in köprüsü. */
    fun keyPairFromPrivateKeyBase64(b64: String): NoiseKeyPair =
        keyPairFromPrivateKey(Base64Codec.decode(b64))

    // ───── Başlatıcı ─────

    /**
     * Başlatıcıyı (istemci) el sıkışma için hazırlar. `ephemeralKeyPair`
     * verilmezse yeni bir GEÇİCİ (her handshake'e özel, tek kullanımlık)
     * X25519 anahtarı üretilir. Döner: gönderilecek mesaj + yanıtı tamamlayan
     * kapatma; kapatma bir [NoiseTransport] ve yanıtlayıcının payload'unu döndürür.
     */
    fun createInitiator(
        initiatorStatic: NoiseKeyPair,
        responderStaticPubBase64: String,
        payload: ByteArray = ByteArray(0),
        ephemeralKeyPair: NoiseKeyPair? = null,
    ): NoiseInitiatorPending {
        val rsRaw = Base64Codec.decode(responderStaticPubBase64)
        require(rsRaw.size == 32) { "Yanıtlayıcı açık anahtarı 32 bayt olmalı" }
        val e = ephemeralKeyPair ?: generateKeyPair()

        // ck0 also seeds h below. acceptHandshake repeats this exact sequence with its own static
        // key, so any reordering here must be mirrored there.
        val ck0 = sha256(PROTOCOL_BYTES)
        // Simetrik durum (sessiz el sıkışma başı: mixHash(pk_rs)).
        var h = sha256(concat(ck0, rsRaw))
        // e (geçici açık anahtar)
        h = sha256(concat(h, e.publicKey))
        // es → anahtar artırımı
        val stEs = mixKey(ck0, X25519.sharedSecret(e.privateKey, rsRaw))
        // es combines the initiator's ephemeral private key with the responder's static public
        // key. The responder gets the same secret from its static private key and this ephemeral
        // public key.
        val ckEs = stEs.first
        val kEs = stEs.second
        // s (istemci sabit açık anahtarı, AEAD ile şifreli)
        val encStatic = ChaCha20Poly1305.seal(kEs, makeNonce(0), h, initiatorStatic.publicKey)
        // The ciphertext, not the plain static key, is hashed in. This matches the responder,
        // which hashes the encStatic it received.
        h = sha256(concat(h, encStatic))
        // ss → anahtar artırımı
        val stSs = mixKey(ckEs, X25519.sharedSecret(initiatorStatic.privateKey, rsRaw))
        // ss depends on the responder's static public key, so kSs and the payload sealed under it
        // can only be reproduced by a holder of the matching static private key.
        val ckSs = stSs.first
        val kSs = stSs.second
        // payload (ss anahtarı altında)
        val encPayload = ChaCha20Poly1305.seal(kSs, makeNonce(0), h, payload)
        // Each derived key seals exactly one message, which is why every seal and open here uses
        // nonce 0.
        h = sha256(concat(h, encPayload))

        // encStatic is always 48 bytes (a 32-byte key plus a 16-byte tag), so the responder splits
        // the concatenation at offset 48 and needs no length field.
        val initMsg = NoiseHandshakeInit(
            protocol = PROTOCOL,
            ePub = e.publicKeyBase64,
            encStaticAndPayload = Base64Codec.encode(concat(encStatic, encPayload)),
        )

        // Özel anahtar kopyaları `complete` kapanışında tutulur ve kullanıldıktan
        // sonra sıfırlanır. (JVM GC nedeniyle anında garanti değil.)
        val hCaptured = h
        // Copied so the closure can wipe them without touching the caller's key pairs. The wipe
        // happens inside the first complete call, so later calls no longer see the original keys.
        val ePrivCopy = e.privateKey.copyOf()
        val sPrivCopy = initiatorStatic.privateKey.copyOf()
        // h and ck are frozen here. complete continues the same chain with the responder's
        // ephemeral key, then ee, then se.
        return NoiseInitiatorPending(
            message = initMsg,
            completeFn = { resp ->
                val reRaw = Base64Codec.decode(resp.respEPub)
                require(reRaw.size == 32) { "Yanıt geçici anahtarı 32 bayt olmalı" }
                // e (yanıtlayıcı geçici açık anahtarı)
                val hFinal = sha256(concat(hCaptured, reRaw))
                // ee
                val stEe = mixKey(ckSs, X25519.sharedSecret(ePrivCopy, reRaw))
                // se → anahtar artırımı
                val stSe = mixKey(stEe.first, X25519.sharedSecret(sPrivCopy, reRaw))
                ePrivCopy.fill(0)
                sPrivCopy.fill(0)
                val peerPayload = ChaCha20Poly1305.open(stSe.second, makeNonce(0), hFinal, Base64Codec.decode(resp.encPayload))
                val fin = mixKey(stSe.first, ByteArray(0))
                Pair(NoiseTransport(fin.first, fin.second), peerPayload)
            },
        )
    }

    // ───── Yanıtlayıcı ─────

    /**
     * Başlatıcının ilk mesajını doğrular ve yanıtlayıcı tarafın handshake'ini
     * tamamlar. Yanıt mesajını ([responsePayload] şifreli), transport durumunu,
     * başlatıcının sabit açık anahtarını ve payload'unu döner.
     *
     * [ephemeralKeyPair] verilmezse yanıtlayıcının GEÇİCİ anahtarı üretilir;
     * testlerde sabit bir değer verilebilir.
     */
    fun acceptHandshake(
        responderStatic: NoiseKeyPair,
        initMsg: NoiseHandshakeInit,
        expectedInitiatorStaticPubBase64: String? = null,
        responsePayload: ByteArray = ByteArray(0),
        ephemeralKeyPair: NoiseKeyPair? = null,
    ): NoiseAccepted {
        require(initMsg.protocol == PROTOCOL) { "Desteklenmeyen Noise protokolü: ${initMsg.protocol}" }
        val eRaw = Base64Codec.decode(initMsg.ePub)
        require(eRaw.size == 32) { "Başlatıcı geçici anahtarı 32 bayt olmalı" }
        val combined = Base64Codec.decode(initMsg.encStaticAndPayload)
        // 64 is the 48 bytes of encrypted static key plus at least the 16-byte tag of an empty
        // payload.
        require(combined.size >= 64) { "Noise IK başlangıç paketi çok kısa" }
        val encStatic = combined.copyOfRange(0, 48)
        val encPayload = combined.copyOfRange(48, combined.size)

        // Mirrors createInitiator step by step: responderStatic.publicKey takes the place of
        // rsRaw, and DH(static private, eRaw) yields the same es secret.
        val ck0 = sha256(PROTOCOL_BYTES)
        var h = sha256(concat(ck0, responderStatic.publicKey))
        h = sha256(concat(h, eRaw))
        var st = mixKey(ck0, X25519.sharedSecret(responderStatic.privateKey, eRaw))
        val ckEs = st.first
        val kEs = st.second
        // Opened with h before encStatic is hashed in, which is exactly the state the initiator
        // sealed it under.
        val sRaw = ChaCha20Poly1305.open(kEs, makeNonce(0), h, encStatic)
        h = sha256(concat(h, encStatic))

        // When no expected key is given the check is skipped, so any initiator static key is
        // accepted and returned in initiatorStatic. The check runs before ss is mixed, so a
        // mismatch stops the handshake before the payload is opened.
        if (!expectedInitiatorStaticPubBase64.isNullOrBlank()) {
            val expRaw = Base64Codec.decode(expectedInitiatorStaticPubBase64)
            if (!constantTimeEquals(expRaw, sRaw)) {
                throw SecurityException("Başlatıcı sabit açık anahtarı eşleşmedi")
            }
        }

        // ss uses the decrypted initiator static key, so the payload opens only if the initiator's
        // static private key matches it.
        st = mixKey(ckEs, X25519.sharedSecret(responderStatic.privateKey, sRaw))
        val ckSs = st.first
        val kSs = st.second
        val peerPayload = ChaCha20Poly1305.open(kSs, makeNonce(0), h, encPayload)
        h = sha256(concat(h, encPayload))

        // Yanıtlayıcı tarafı kendi GEÇİCİ (ephemeral) anahtarını kullanır;
        // yanıt bu anahtarla (re) türetilen ee/se anahtarları altında şifrelenir.
        val reKey = ephemeralKeyPair ?: generateKeyPair()
        val re = reKey.privateKey

        // The responder's ephemeral public key enters h before the response is sealed. The
        // initiator hashes respEPub at the same point.
        h = sha256(concat(h, reKey.publicKey))
        // ee and se are mixed in the same order as in complete. Only the key from the second
        // mixKey encrypts the response.
        st = mixKey(ckSs, X25519.sharedSecret(re, eRaw))
        val ckEe = st.first
        st = mixKey(ckEe, X25519.sharedSecret(re, sRaw))
        val ckEeSe = st.first
        val kResp = st.second
        val encRespPayload = ChaCha20Poly1305.seal(kResp, makeNonce(0), h, responsePayload)
        // With empty input key material, this last mixKey only splits the chaining key into the
        // two transport keys.
        val fin = mixKey(ckEeSe, ByteArray(0))
        // Yanıtlayıcı, başlatıcıya göre iki anahtarın sırasını tersine çevirerek alır.
        val respToPeer = fin.second
        val peerToResp = fin.first
        // The initiator builds NoiseTransport(fin.first, fin.second), so each key sits in the
        // first slot on one side and in the second slot on the other.
        return NoiseAccepted(
            resp = NoiseHandshakeResp(
                respEPub = reKey.publicKeyBase64,
                encPayload = Base64Codec.encode(encRespPayload),
            ),
            transport = NoiseTransport(respToPeer, peerToResp),
            initiatorStatic = sRaw,
            initiatorPayload = peerPayload,
        )
    }

    // ───── dahili Noise primitifleri ─────

    internal fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    /** 64 baytlık genişletme döner, ilk yarı ck, ikincisi yeni k. */
    internal fun mixKey(ck: ByteArray, ikm: ByteArray): Pair<ByteArray, ByteArray> {
        // HKDF is salted with the chaining key and given the protocol bytes as info, so both sides
        // get identical output only if every earlier step matched.
        val out = HkdfSha256.derive(salt = ck, ikm = ikm, info = PROTOCOL_BYTES, length = 64)
        return Pair(out.copyOfRange(0, 32), out.copyOfRange(32, 64))
    }

    /** Sabit 12 baytlık nonce: baytlar 0-3 sıfır; baytlar 4-11 64-bit LE olarak `counter` (el sıkışmada hep 0). */
    internal fun makeNonce(counter: Long): ByteArray {
        // Example: counter 0x0102 gives byte 4 = 0x02 and byte 5 = 0x01, with all other bytes 0.
        // Counter 0 gives twelve zero bytes.
        val nonce = ByteArray(12)
        for (i in 0 until 8) {
            nonce[4 + i] = ((counter ushr (8 * i)) and 0xFF).toByte()
        }
        return nonce
    }

    internal fun concat(a: ByteArray, b: ByteArray): ByteArray {
        // Example: a 48-byte encStatic and a 20-byte encPayload give a 68-byte array, with the
        // payload starting at index 48.
        val out = ByteArray(a.size + b.size)
        System.arraycopy(a, 0, out, 0, a.size)
        System.arraycopy(b, 0, out, a.size, b.size)
        return out
    }

    internal fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        // A length mismatch returns at once. Equal lengths always scan every byte.
        if (a.size != b.size) return false
        var diff = 0
        // Byte differences are OR-accumulated. Comparing [1,2] with [1,3] gives 0, then 0 or 1 =
        // 1, so the result is false.
        for (i in a.indices) diff = diff or (a[i].toInt() and 0xFF).xor(b[i].toInt() and 0xFF)
        return diff == 0
    }

}
