/*
 * Fetches a URL over OkHttp and wraps the open response in a ModelHttpResponse, which the caller
 * reads and must close.
 */
package com.melvovan.privatefinance.recognition.android

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class HttpsModelTransport : ModelHttpTransport {
    /**
     * Redirects are not followed, so a 3xx comes back as the status; connecting and each read wait
     * up to 15 seconds, while a whole call may last 30 minutes.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.MINUTES)
        .build()

    override fun get(url: String, headers: Map<String, String>): ModelHttpResponse {
        requireTrustedHttps(url)
        // Accept-Encoding is set to identity first, so a caller header of the same name replaces
        // it.
        val request = Request.Builder()
            .url(url)
            .header("Accept-Encoding", "identity")
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
        val response = client.newCall(request).execute()
        // The response stays open: status is read once here, body opens the stream on each access,
        // and close releases it.
        return object : ModelHttpResponse {
            override val status: Int = response.code
            override fun header(name: String): String? = response.header(name)
            override val body: InputStream
                get() = response.body?.byteStream() ?: throw IOException("missing_body")
            override fun close() = response.close()
        }
    }
}
