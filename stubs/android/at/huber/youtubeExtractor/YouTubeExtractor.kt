/*
 * Stand-in for the YouTube extractor library, which no registry serves: a small working
 * replacement. It takes the video id from a youtu.be/ID or youtube.com/watch?v=ID link, asks the
 * video information server (the stand-in in stubs/youtube-server) for the title and streams off
 * the main thread, and hands the streams back on the main thread keyed by itag; null when the link
 * or the answer is bad.
 */
package at.huber.youtubeExtractor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class Format(val itag: Int, val ext: String, val height: Int, val audioBitrate: Int, val isDashContainer: Boolean)

class YtFile(val format: Format, val url: String)

class VideoMeta(val videoId: String, val title: String)

abstract class YouTubeExtractor(context: Context) {

    abstract fun onExtractionComplete(ytFiles: SparseArray<YtFile>?, videoMeta: VideoMeta)

    fun extract(youtubeLink: String, parseDashManifest: Boolean, includeWebM: Boolean) {
        val videoId = LINK.find(youtubeLink)?.groupValues?.get(1)
        Thread {
            var meta = VideoMeta(videoId ?: "", "")
            val files = try {
                val answer = JSONObject(read(serverUrl + "video_info?video_id=" + URLEncoder.encode(videoId!!, "UTF-8")))
                meta = VideoMeta(videoId, answer.getString("title"))
                val streams = answer.getJSONArray("streams")
                val found = SparseArray<YtFile>()
                for (i in 0 until streams.length()) {
                    val format = FORMATS[streams.getJSONObject(i).getInt("itag")] ?: continue
                    if (format.isDashContainer && !parseDashManifest) continue
                    found.put(format.itag, YtFile(format, streams.getJSONObject(i).getString("url")))
                }
                found
            } catch (e: Exception) {
                null
            }
            Handler(Looper.getMainLooper()).post { onExtractionComplete(files, meta) }
        }.start()
    }

    private fun read(address: String): String {
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            return connection.inputStream.bufferedReader().readText()
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** The video information server; the start and the tests point it at the stand-in on this machine. */
        var serverUrl = "http://localhost:8088/"

        private val LINK = Regex("(?:youtu\\.be/|youtube\\.com/watch\\?v=)([\\w-]{11})")

        // itag: container, height (-1 for audio), audio bitrate, DASH.
        private val FORMATS = listOf(
                Format(17, "3gp", 144, 24, false),
                Format(18, "mp4", 360, 96, false),
                Format(22, "mp4", 720, 192, false),
                Format(140, "m4a", -1, 128, true)).associateBy { it.itag }
    }
}
