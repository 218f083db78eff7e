/*
 * Stand-in for the YouTube servers, which can't be reached from here: a small HTTP server on this
 * machine. It answers the Data API's search for a channel page by page from channel.tsv (channel,
 * video id, title, description), the video information that the extractor stand-in asks for, the
 * thumbnails (a plain PNG) and the stream URLs that it names.
 */
package youtubeserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

class Video(val channelId: String, val videoId: String, val title: String, val description: String)

/** Serves the first [count] videos of channel.tsv. */
class YouTubeServer(port: Int = 0, count: Int = Int.MAX_VALUE) {
    private val videos = javaClass.getResource("/channel.tsv")!!.readText().lines().filter { it.isNotBlank() }
            .map { it.split('\t') }.map { Video(it[0], it[1], it[2], it[3]) }.take(count)
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } catch (e: Exception) {
                // Errors, such as a non-numeric pageToken, get plain text here, while the Data API
                // answers errors with a JSON body.
                send(exchange, 400, "text/plain", e.toString().toByteArray())
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val parts = path.split('/')
        when {
            path == "/youtube/v3/search" -> json(exchange, search(query))
            path == "/video_info" -> {
                val video = videos.firstOrNull { it.videoId == query["video_id"] }
                if (video == null) send(exchange, 404, "text/plain", "no such video".toByteArray())
                else json(exchange, mapOf("title" to video.title, "streams" to STREAMS.map {
                    mapOf("itag" to it, "url" to "${url}stream/${video.videoId}/$it")
                }))
            }
            path.startsWith("/vi/") -> send(exchange, 200, "image/png", thumbnail(parts[2]))
            path.startsWith("/stream/") -> send(exchange, 200, "video/mp4", "stream ${parts[2]} itag ${parts[3]}".toByteArray())
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    // A page token is the index of the page's first video in the channel.
    private fun search(query: Map<String, String>): Map<String, Any> {
        // Only channelId filters here; key, q, type and order are ignored, and no channelId finds
        // nothing, while the Data API requires a key or OAuth token and searches all of YouTube
        // without one.
        val channel = videos.filter { it.channelId == query["channelId"] }
        val start = query["pageToken"].orEmpty().ifEmpty { "0" }.toInt()
        // maxResults has no upper bound here, while the Data API accepts only 0 to 50.
        val end = minOf(channel.size, start + (query["maxResults"] ?: "5").toInt())
        val page = mutableMapOf<String, Any>(
                "kind" to "youtube#searchListResponse",
                "pageInfo" to mapOf("totalResults" to channel.size, "resultsPerPage" to end - start),
                "items" to channel.subList(minOf(start, end), end).map {
                    mapOf("kind" to "youtube#searchResult", "etag" to it.videoId,
                            "id" to mapOf("kind" to "youtube#video", "videoId" to it.videoId),
                            "snippet" to mapOf("channelId" to it.channelId, "title" to it.title, "description" to it.description,
                                    "thumbnails" to mapOf("medium" to mapOf("url" to "${url}vi/${it.videoId}/mqdefault.png"))))
                })
        if (end < channel.size) page["nextPageToken"] = end.toString()
        if (start > 0) page["prevPageToken"] = maxOf(0, start - (end - start)).toString()
        return page
    }

    private fun thumbnail(videoId: String): ByteArray {
        val image = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(java.awt.Color.HSBtoRGB((videoId.hashCode() * 37 and 0xFF) / 255f, 0.5f, 0.7f))
        graphics.fillRect(0, 0, 320, 180)
        val bytes = ByteArrayOutputStream()
        ImageIO.write(image, "png", bytes)
        return bytes.toByteArray()
    }

    private fun json(exchange: HttpExchange, body: Any) = send(exchange, 200, "application/json", Gson().toJson(body).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        // 144p, 360p and 720p video, and 128 kbit/s audio.
        val STREAMS = listOf(17, 18, 22, 140)
    }
}

fun main() {
    val server = YouTubeServer(8088)
    println("Stand-in YouTube server at ${server.url}")
}
