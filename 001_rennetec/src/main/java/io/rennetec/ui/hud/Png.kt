/*
 * Encodes an ARGB pixel array as an 8-bit RGBA PNG. Each row becomes a filter byte of 0 followed
 * by the pixels reordered to RGBA. The rows are wrapped in a zlib stream of stored deflate blocks
 * with an Adler-32 trailer. The output is then written as the signature plus IHDR, IDAT and IEND
 * chunks, each with a length prefix and a CRC-32. All multi-byte values go through ByteList in
 * big-endian order, and the CRC table is built once when the object initialises.
 */
package io.rennetec.ui.hud

// A minimal, dependency-free PNG encoder for the desktop target.
//
// Emits STORED (uncompressed) deflate blocks, which is a valid PNG any
// standard decoder accepts, without implementing Huffman coding.
internal object Png {

    fun encode(width: Int, height: Int, argb: IntArray): ByteArray {
        // Pixels are row-major, so pixel (x, y) is at index y * width + x.
        require(argb.size == width * height) { "pixel buffer does not match $width x $height" }

        // Raw scanlines: filter byte 0 (None) + RGBA per pixel.
        val raw = ByteArray(height * (1 + width * 4))
        // Each row takes 1 + 4 * width bytes, so a width of 2 gives 9 bytes per row.
        var i = 0
        for (y in 0 until height) {
            raw[i++] = 0
            for (x in 0 until width) {
                val c = argb[y * width + x]
                raw[i++] = ((c ushr 16) and 0xFF).toByte() // R
                raw[i++] = ((c ushr 8) and 0xFF).toByte()  // G
                raw[i++] = (c and 0xFF).toByte()           // B
                // Alpha moves from the top byte to last: 0x80FF0000 becomes FF 00 00 80.
                raw[i++] = ((c ushr 24) and 0xFF).toByte() // A
            }
        }

        val out = ByteList(raw.size + 1024)
        out.add(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 0x1A, 10))

        val ihdr = ByteList(13)
        ihdr.addInt(width)
        ihdr.addInt(height)
        ihdr.add(8) // bit depth
        ihdr.add(6) // colour type: RGBA
        ihdr.add(0) // compression
        ihdr.add(0) // filter
        ihdr.add(0) // interlace
        addChunk(out, "IHDR", ihdr.toByteArray())
        addChunk(out, "IDAT", zlibStored(raw))
        addChunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    // zlib stream wrapping uncompressed (STORED) deflate blocks.
    private fun zlibStored(data: ByteArray): ByteArray {
        // The capacity allows 5 header bytes per full block, 2 zlib header bytes and 4 checksum
        // bytes; ByteList grows anyway if this falls short.
        val out = ByteList(data.size + data.size / MAX_STORED_BLOCK * 5 + 16)
        // These two bytes are the zlib header, and taken together as 0x7801 they are a multiple of
        // 31, as the zlib header check requires.
        out.add(0x78)
        out.add(0x01)
        var pos = 0
        while (true) {
            // For 150000 bytes the blocks are 65535, 65535 and 18930, and only the last is marked
            // final. Empty data still runs the loop once and emits a single final block of length
            // 0.
            val blockLen = minOf(MAX_STORED_BLOCK, data.size - pos)
            val isFinal = pos + blockLen >= data.size
            out.add(if (isFinal) 1 else 0)
            // LEN is written little-endian, followed by NLEN, its one's complement.
            out.add(blockLen and 0xFF)
            out.add((blockLen ushr 8) and 0xFF)
            out.add(blockLen.inv() and 0xFF)
            out.add((blockLen.inv() ushr 8) and 0xFF)
            out.add(data, pos, blockLen)
            pos += blockLen
            if (pos >= data.size) break
        }
        // The Adler-32 covers the uncompressed bytes and is written big-endian.
        out.addInt(adler32(data))
        return out.toByteArray()
    }

    private const val MAX_STORED_BLOCK = 65535

    private fun addChunk(out: ByteList, type: String, body: ByteArray) {
        // The length counts only the body, but the CRC covers the type plus the body, hence the
        // combined buffer.
        out.addInt(body.size)
        val typed = ByteArray(4 + body.size)
        for (k in 0 until 4) typed[k] = type[k].code.toByte()
        body.copyInto(typed, 4)
        out.add(typed)
        out.addInt(crc32(typed))
    }

    private fun adler32(data: ByteArray): Int {
        var a = 1
        var b = 0
        for (by in data) {
            // Taking the modulus after every byte keeps a and b below 65521, so neither overflows
            // Int.
            a = (a + (by.toInt() and 0xFF)) % 65521
            b = (b + a) % 65521
        }
        return (b shl 16) or a
    }

    private val crcTable = IntArray(256).also { table ->
        for (n in 0 until 256) {
            var c = n
            repeat(8) { c = if ((c and 1) != 0) 0xEDB88320.toInt() xor (c ushr 1) else c ushr 1 }
            table[n] = c
        }
    }

    private fun crc32(data: ByteArray): Int {
        var c = -1
        // The byte's sign extension is cancelled by the and 0xFF after the xor.
        for (b in data) c = crcTable[(c xor b.toInt()) and 0xFF] xor (c ushr 8)
        return c xor -1
    }

    // Growable byte buffer.
    private class ByteList(capacity: Int) {
        private var buffer = ByteArray(maxOf(16, capacity))
        private var size = 0

        fun add(value: Int) {
            ensure(1)
            buffer[size++] = value.toByte()
        }

        fun add(values: ByteArray, offset: Int = 0, length: Int = values.size) {
            ensure(length)
            values.copyInto(buffer, size, offset, offset + length)
            size += length
        }

        fun addInt(value: Int) {
            ensure(4)
            buffer[size++] = ((value ushr 24) and 0xFF).toByte()
            buffer[size++] = ((value ushr 16) and 0xFF).toByte()
            buffer[size++] = ((value ushr 8) and 0xFF).toByte()
            buffer[size++] = (value and 0xFF).toByte()
        }

        fun toByteArray(): ByteArray = buffer.copyOf(size)

        private fun ensure(extra: Int) {
            if (size + extra <= buffer.size) return
            // Capacity doubles until the pending write fits.
            var newCapacity = buffer.size * 2
            while (newCapacity < size + extra) newCapacity *= 2
            buffer = buffer.copyOf(newCapacity)
        }
    }
}
