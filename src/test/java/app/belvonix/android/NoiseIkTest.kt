/*
 * Tests NoiseIk through its public calls with fresh client and server key pairs per test instance,
 * covering key derivation, a successful two-way payload exchange, and the exception expected for
 * each kind of bad input.
 */
package app.belvonix.android

import org.bouncycastle.crypto.InvalidCipherTextException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals

class NoiseIkTest {
    /**
     * Reads two hex digits per byte; toByte wraps values above 127, so eb becomes -21.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private val client = NoiseIk.generateKeyPair()
    private val server = NoiseIk.generateKeyPair()

    @Test
    fun keyPairs() {
        // Two independently generated pairs must differ, so generation is not deterministic.
        assertNotEquals(NoiseIk.generateKeyPair().publicKeyBase64, NoiseIk.generateKeyPair().publicKeyBase64)
        // RFC 7748, bölüm 6.1: Alice.
        val alicePriv = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a")
        val alicePub = hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a")
        assertContentEquals(alicePub, NoiseIk.keyPairFromPrivateKey(alicePriv).publicKey)
        val restored = NoiseIk.keyPairFromPrivateKeyBase64(Base64Codec.encode(alicePriv))
        assertEquals(Base64Codec.encode(alicePub), restored.publicKeyBase64)
        // A 31-byte private key must fail with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { NoiseIk.keyPairFromPrivateKey(ByteArray(31)) }
    }

    @Test
    fun handshake() {
        val pending = NoiseIk.createInitiator(client, server.publicKeyBase64, "merhaba".toByteArray())
        val accepted = NoiseIk.acceptHandshake(server, pending.message, client.publicKeyBase64, "hoş geldin".toByteArray())
        assertEquals("merhaba", String(accepted.initiatorPayload))
        assertContentEquals(client.publicKey, accepted.initiatorStatic)
        val (_, serverPayload) = pending.complete(accepted.resp)
        assertEquals("hoş geldin", String(serverPayload))

        // Called without an expected initiator key, the responder still recovers the client's
        // static key from the message.
        val open = NoiseIk.acceptHandshake(server, NoiseIk.createInitiator(client, server.publicKeyBase64).message)
        assertContentEquals(client.publicKey, open.initiatorStatic)
    }

    @Test
    fun handshakeErrors() {
        val pending = NoiseIk.createInitiator(client, server.publicKeyBase64)
        val msg = pending.message
        // A wrong protocol name or a 63-byte encrypted field must fail as malformed input, not as
        // a decryption error.
        assertFailsWith<IllegalArgumentException> { NoiseIk.acceptHandshake(server, msg.copy(protocol = "Noise_XX")) }
        assertFailsWith<IllegalArgumentException> {
            NoiseIk.acceptHandshake(server, msg.copy(encStaticAndPayload = Base64Codec.encode(ByteArray(63))))
        }
        val stranger = NoiseIk.generateKeyPair()
        // The right server with an unexpected client fails on identity; a server the message was
        // not built for fails decryption.
        assertFailsWith<SecurityException> { NoiseIk.acceptHandshake(server, msg, stranger.publicKeyBase64) }
        assertFailsWith<InvalidCipherTextException> { NoiseIk.acceptHandshake(stranger, msg) }
        val otherReply = NoiseIk.acceptHandshake(server, NoiseIk.createInitiator(stranger, server.publicKeyBase64).message).resp
        // A reply produced for another initiator's handshake must not complete this pending one.
        assertFailsWith<InvalidCipherTextException> { pending.complete(otherReply) }
        assertFailsWith<IllegalArgumentException> {
            NoiseIk.createInitiator(client, Base64Codec.encode(ByteArray(31)))
        }
    }
}
