/*
 * Builds a complete WAV file in one little-endian ByteBuffer: the fixed-size header, then each
 * sample as two bytes.
 */
package io.rennetec.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Wraps mono 16-bit PCM at 44 100 Hz in a RIFF/WAVE file. */
internal object Wav {
	const val RATE = 44100
	const val HEADER_BYTES = 44

	fun encode(samples: ShortArray): ByteArray {
		val data = samples.size * 2
		val out = ByteBuffer.allocate(HEADER_BYTES + data).order(ByteOrder.LITTLE_ENDIAN)
		// The RIFF size counts everything after its own first 8 bytes, which is 36 header bytes
		// plus the data; for example, 1 000 samples give 36 + 2 000 = 2 036.
		out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
		// fmt chunk: PCM, 1 channel, rate, byte rate, block align, bits per sample.
		out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
			.putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
		out.put("data".toByteArray()).putInt(data)
		samples.forEach { out.putShort(it) }
		return out.array()
	}
}
