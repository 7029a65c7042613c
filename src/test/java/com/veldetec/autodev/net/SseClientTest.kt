/*
 * Checks that SseClient hands on only frames of its newest connection after a restart. Each
 * request gets a pipe-backed response body that the test writes to, and the old body is left
 * readable, so a frame written to it after the restart must still be ignored.
 */
package com.veldetec.autodev.net

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.BufferedSink
import okio.Pipe
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 对话的事件流(任务 11):重启之后,旧连接仍读到的帧不再交给新会话。 */
@RunWith(RobolectricTestRunner::class)
class SseClientTest {
    @Test fun aRestartDropsFramesTheOldConnectionStillReads() {
        // 每个连接一条管道;取消到不了已在读的响应体,就像取消还没生效时那样
        val sinks = LinkedBlockingQueue<BufferedSink>()
        // The interceptor answers every request itself with a 200 event-stream response and hands
        // the write end of its pipe to the test.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val pipe = Pipe(1L shl 16)
            sinks.put(pipe.sink.buffer())
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(pipe.source.buffer().asResponseBody("text/event-stream".toMediaType())).build()
        }.build()
        // Unconfined runs the client's coroutines right away on the calling thread.
        val sse = SseClient(client, CoroutineScope(Dispatchers.Unconfined))
        val seen = LinkedBlockingQueue<Int>()
        sse.onEvent = { seen.put(it.seq) }
        // Starts a connection, takes its pipe's sink and waits until the client reports Phase.Open
        // before any frame is written.
        fun open(): BufferedSink {
            sse.start("http://sse.test/events", null)
            val sink = sinks.poll(5, SECONDS)!!
            while (sse.phase != SseClient.Phase.Open) Thread.sleep(10)
            return sink
        }
        fun BufferedSink.frame(seq: Int) = writeUtf8("data: {\"seq\":$seq,\"ts\":0,\"kind\":\"text\"}\n\n").flush()

        val old = open()
        // The second start supersedes the first while the old body can still be read.
        val current = open()
        old.frame(1)
        old.close()
        current.frame(2)
        // Only seq 2 from the current connection arrives; no frame at all shows up in the next
        // 500ms.
        assertEquals(2, seen.poll(5, SECONDS))
        assertNull(seen.poll(500, MILLISECONDS))
        sse.stop()
        current.close()
    }
}
