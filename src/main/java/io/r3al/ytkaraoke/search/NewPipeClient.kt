/*
 * Gives NewPipe Extractor an OkHttp-backed downloader once. ensureInit checks a volatile flag,
 * then checks it again inside synchronized, so concurrent first callers call NewPipe.init only
 * once. The downloader turns each extractor Request into an OkHttp call and turns the reply back
 * into an extractor Response.
 */
package io.r3al.ytkaraoke.search

import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** Initialises NewPipe Extractor once, with a downloader backed by OkHttp. */
object NewPipeClient {
    @Volatile private var initialized = false

    fun ensureInit() {
        if (initialized) return
        synchronized(this) {
            if (!initialized) {
                NewPipe.init(OkHttpDownloader())
                initialized = true
            }
        }
    }

    private class OkHttpDownloader : Downloader() {
        private val client = OkHttpClient()

        override fun execute(request: Request): Response {
            val builder = okhttp3.Request.Builder()
                .url(request.url())
                .method(request.httpMethod(), request.dataToSend()?.toRequestBody())
            // Each value of a multi-valued header is added as its own header line.
            request.headers().forEach { (name, values) -> values.forEach { builder.addHeader(name, it) } }
            // The body is read whole as a string before use closes the response. The reply's final
            // URL reflects any redirects OkHttp followed.
            client.newCall(builder.build()).execute().use { resp ->
                return Response(
                    resp.code, resp.message, resp.headers.toMultimap(), resp.body?.string(),
                    resp.request.url.toString(),
                )
            }
        }
    }
}
