/*
 * Carries the initiator's first message and the closure that finishes the handshake from the
 * reply.
 */
package app.belvonix.android

class NoiseInitiatorPending(
    val message: NoiseHandshakeInit,
    private val completeFn: (NoiseHandshakeResp) -> Pair<NoiseTransport, ByteArray>,
) {
    fun complete(resp: NoiseHandshakeResp): Pair<NoiseTransport, ByteArray> =
        completeFn(resp)
}
