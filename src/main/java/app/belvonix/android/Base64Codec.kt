/*
 * Wraps java.util.Base64 standard encoding; decode throws IllegalArgumentException on malformed
 * text.
 */
package app.belvonix.android

import java.util.Base64

/** Dolgulu standart Base64. */
object Base64Codec {
    fun encode(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)
}
