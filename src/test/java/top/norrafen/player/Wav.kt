/*
 * Builds mono 16-bit PCM WAV files: a 44-byte little-endian RIFF header, followed by a 440 Hz sine
 * at amplitude 8000.
 */
package top.norrafen.player

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Small mono 16-bit WAV files for the tests. */
object Wav {
    fun tone(seconds: Double, rate: Int = 8000): ByteArray {
        // The sample count is truncated: 30 s at 8000 Hz gives 240 000 samples, or 480 000 data
        // bytes.
        val n = (seconds * rate).toInt()
        val data = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) data.putShort((8000 * Math.sin(2 * Math.PI * 440 * i / rate)).toInt().toShort())
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        head.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        return ByteArrayOutputStream().apply { write(head.array()); write(data.array()) }.toByteArray()
    }
}
