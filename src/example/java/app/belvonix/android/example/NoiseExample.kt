/*
 * Örnek çağıran: bir istemci ve bir sunucu, el sıkışma ve komut satırındaki her metin için bir çerçeve.
 */
package app.belvonix.android.example

import app.belvonix.android.NoiseIk

/**
 * Generates both key pairs, completes the handshake, then sends each command-line argument from
 * client to server as one frame and returns a single reply.
 */
fun main(args: Array<String>) {
    val clientStatic = NoiseIk.generateKeyPair()
    val serverStatic = NoiseIk.generateKeyPair()

    val pending = NoiseIk.createInitiator(clientStatic, serverStatic.publicKeyBase64, "istemci merhaba".toByteArray())
    val accepted = NoiseIk.acceptHandshake(
        serverStatic,
        pending.message,
        clientStatic.publicKeyBase64,
        "sunucu merhaba".toByteArray(),
    )
    println("sunucu okudu: ${String(accepted.initiatorPayload)}")
    // The client side finishes only with the server's reply; complete yields its transport and the
    // server's payload.
    val (clientTransport, serverPayload) = pending.complete(accepted.resp)
    println("istemci okudu: ${String(serverPayload)}")

    for (text in args) {
        val frame = clientTransport.encrypt(text.toByteArray())
        println("sunucu okudu (nonce ${frame.nonce}): ${String(accepted.transport.decrypt(frame))}")
    }
    // The reply carries the frame count; with no arguments it reads 0.
    val answer = accepted.transport.encrypt("${args.size} çerçeve alındı".toByteArray())
    println("istemci okudu: ${String(clientTransport.decrypt(answer))}")
}
