package com.melvovan.privatefinance.sync

import java.io.IOException
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A WebDAV client with basic auth. Paths are relative to [url], which names a collection; any
 * status outside 2xx (a wrong password gives 401) throws an IOException naming the method and code.
 */
class WebDavClient(url: String, user: String, password: String) {
    private val base = url.trimEnd('/') + "/"
    private val auth = Credentials.basic(user, password, Charsets.UTF_8)
    private val http = OkHttpClient()

    fun put(path: String, bytes: ByteArray) {
        call("PUT", path, bytes.toRequestBody()).close()
    }

    fun get(path: String): ByteArray = call("GET", path).use { it.body!!.bytes() }

    /** Creates the collection; one that already exists (405) is fine. */
    fun mkcol(path: String) {
        call("MKCOL", path, allow = 405).close()
    }

    /** The names of the members of a collection (PROPFIND, depth 1), the collection itself left out. */
    fun list(path: String): List<String> {
        val body = """<?xml version="1.0"?><propfind xmlns="DAV:"><prop><resourcetype/></prop></propfind>"""
        val xml = call("PROPFIND", path, body.toRequestBody(), depth = "1").use { it.body!!.string() }
        return Regex("<(?:\\w+:)?href>([^<]*)</(?:\\w+:)?href>").findAll(xml)
            .map { java.net.URLDecoder.decode(it.groupValues[1].trimEnd('/').substringAfterLast('/'), "UTF-8") }
            .filter { it.isNotEmpty() && it != path.trimEnd('/').substringAfterLast('/') }
            .toList()
    }

    private fun call(method: String, path: String, body: RequestBody? = null, depth: String? = null, allow: Int = 0): okhttp3.Response {
        val request = Request.Builder().url(base + path).header("Authorization", auth).method(method, body)
        depth?.let { request.header("Depth", it) }
        val response = http.newCall(request.build()).execute()
        if (!response.isSuccessful && response.code != allow) {
            response.close()
            throw IOException("WebDAV $method $path: HTTP ${response.code}")
        }
        return response
    }
}
