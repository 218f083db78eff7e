package com.galvitra.naatandbayanstatus

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import at.huber.youtubeExtractor.YouTubeExtractor
import com.galvitra.naatandbayanstatus.Util.CommonClassData
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDownloadManager
import youtubeserver.YouTubeServer
import java.time.Duration

/** The host's part for the start and the tests: the stand-in server, the main looper, the next screen. */
object Host {
    val server: YouTubeServer by lazy {
        YouTubeServer().also {
            CommonClassData.BaseUrl = it.url + "youtube/v3/"
            YouTubeExtractor.serverUrl = it.url
        }
    }

    /** Runs the main looper, and lets the app's worker threads run, until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Runs the main looper, and lets the app's worker threads run, for [millis]. */
    fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitFor("$millis ms") { System.currentTimeMillis() > end }
    }

    /** Starts the activity that [intent] names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The texts that a window shows, in order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Answers the storage permission request that [activity] made, as the system's dialog would. */
    fun answerStorage(activity: Activity, vararg results: Int) {
        val request = shadowOf(activity).nextStartedActivity
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)
        val names = if (results.isEmpty()) arrayOf() else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    fun nextScreen(from: Activity): Intent {
        waitFor("the next screen") { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }
}

/**
 * Robolectric refuses every folder but the standard ones from Android 10 on, whatever the app
 * targets; the app targets 28, which keeps legacy storage, where the framework makes the folder.
 */
@Implements(DownloadManager.Request::class)
class LegacyStorageRequest : ShadowDownloadManager.ShadowRequest() {
    @RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
        setDestinationFromBase(Environment.getExternalStoragePublicDirectory(dirType).apply { mkdirs() }, subPath)
        return request
    }
}
