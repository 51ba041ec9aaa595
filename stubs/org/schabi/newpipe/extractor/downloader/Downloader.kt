// Stand-in for NewPipe Extractor's downloader API (not served by the registries here): the types
// that NewPipeClient's OkHttp downloader implements and fills.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?,
) {
    fun httpMethod() = httpMethod
    fun url() = url
    fun headers() = headers
    fun dataToSend() = dataToSend
}

class Response(
    val responseCode: Int,
    val responseMessage: String,
    val responseHeaders: Map<String, List<String>>,
    val responseBody: String?,
    val latestUrl: String,
)
