/*
 * Runs one handshake, then checks the resulting transport pair: client nonces start at 0 and rise
 * by one, the server decrypts in order, and a reply flows back. Tampered frames and frames
 * decrypted on the wrong side must both fail.
 */
package app.belvonix.android

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails

class NoiseTransportTest {
    @Test
    fun framesBothWays() {
        val client = NoiseIk.generateKeyPair()
        val server = NoiseIk.generateKeyPair()
        val pending = NoiseIk.createInitiator(client, server.publicKeyBase64)
        val accepted = NoiseIk.acceptHandshake(server, pending.message)
        val clientSide = pending.complete(accepted.resp).first
        val serverSide = accepted.transport

        val first = clientSide.encrypt("bir".toByteArray())
        val second = clientSide.encrypt("iki".toByteArray())
        assertEquals(listOf(0L, 1L), listOf(first.nonce, second.nonce))
        assertEquals("bir", String(serverSide.decrypt(first)))
        assertEquals("iki", String(serverSide.decrypt(second)))
        assertEquals("tamam", String(clientSide.decrypt(serverSide.encrypt("tamam".toByteArray()))))

        // Adding 1 to the first sealed byte, say 0x10 to 0x11, leaves the tag stale, so decryption
        // must throw.
        val altered = Base64Codec.decode(first.ciphertext).also { it[0] = (it[0] + 1).toByte() }
        assertFails { serverSide.decrypt(first.copy(ciphertext = Base64Codec.encode(altered))) }
        assertFails { clientSide.decrypt(first) }
    }
}
