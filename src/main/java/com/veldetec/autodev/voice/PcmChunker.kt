/*
 * Buffers incoming PCM bytes and splits them into fixed-size frames, carrying any partial tail
 * over to the next feed call until flush or reset drains it.
 */
package com.veldetec.autodev.voice

import java.io.ByteArrayOutputStream

/**
 * 把任意长度的 PCM 字节流按固定帧长切块。
 *
 * 线程安全：feed/flush/reset 均加同步。
 */
class PcmChunker(private val frameBytes: Int = 3200) {

    private val buf = ByteArrayOutputStream(frameBytes * 2)

    /** 追加新采样点；返回切出来的完整帧列表（每帧 frameBytes 字节）。 */
    @Synchronized
    fun feed(bytes: ByteArray, length: Int = bytes.size): List<ByteArray> {
        buf.write(bytes, 0, length)

        val out = mutableListOf<ByteArray>()
        // Copies the leftover bytes plus the new ones; with frameBytes 3200 and 7000 bytes held,
        // the loop emits two frames and keeps 600.
        val data = buf.toByteArray()
        var offset = 0

        while (data.size - offset >= frameBytes) {
            out.add(data.copyOfRange(offset, offset + frameBytes))
            offset += frameBytes
        }

        // 保留未满一帧的 tail
        buf.reset()
        if (offset < data.size) {
            buf.write(data, offset, data.size - offset)
        }
        return out
    }

    /** 取出剩余（可能不满一帧的）字节；没有剩余时返回 null。 */
    @Synchronized
    fun flush(): ByteArray? {
        val data = buf.toByteArray()
        buf.reset()
        return if (data.isEmpty()) null else data
    }

    @Synchronized
    fun reset() {
        buf.reset()
    }
}
