/*
 * Drives VideoDetail with a YouTube link, a title and a description passed as intent extras. The
 * screen shows the text, cues the player, and loads a banner ad. It lists download formats fetched
 * through YouTubeExtractor from the local server and enqueues the chosen one with DownloadManager.
 * It also builds share intents for WhatsApp, Facebook, Instagram and a generic send. The
 * LegacyStorageRequest shadow lets the download request create its folder under the public
 * directory.
 */
package com.galvitra.naatandbayanstatus

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galvitra.naatandbayanstatus.Util.CommonClassData
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LegacyStorageRequest::class])
class VideoDetailTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = "https://youtu.be/nbstatus025"

    /**
     * Touching Host.server first starts the server and redirects the API and extractor URLs before
     * the activity reads them.
     */
    private fun detail(id: String = link): VideoDetail {
        Host.server
        return Host.launch(Intent(app, VideoDetail::class.java).putExtra("id", id)
                .putExtra("title", "Naat Status 25").putExtra("desc", "A short naat clip about light."))
    }

    /**
     * Returns the intent that the click started. nextStartedActivity removes it from the queue, so
     * each click is read only once.
     */
    private fun click(detail: VideoDetail, id: Int): Intent {
        detail.findViewById<View>(id).performClick()
        return shadowOf(detail).nextStartedActivity
    }

    @Test
    fun showsTitleCuesVideoAndLoadsBanner() {
        val detail = detail()
        assertEquals("Naat Status 25", detail.findViewById<TextView>(R.id.tv_detail_title).text)
        assertEquals("A short naat clip about light.", detail.findViewById<TextView>(R.id.tv_detail_desc).text)
        // The player shows only the 11-character id. Both link forms must give the same kind of
        // cue.
        assertEquals("Cued video: nbstatus025", detail.findViewById<TextView>(R.id.player).text)
        assertTrue(detail.findViewById<LinearLayout>(R.id.unitads).getChildAt(0) is AdView)
        assertEquals("Cued video: nbstatus003", detail("https://www.youtube.com/watch?v=nbstatus003").findViewById<TextView>(R.id.player).text)
    }

    @Test
    fun downloadListsFormatsFrom360pAndAudioAndEnqueuesTheChosenOne() {
        val detail = detail()
        detail.findViewById<View>(R.id.iv_download).performClick()
        val buttons = detail.findViewById<LinearLayout>(R.id.main_layout)
        Host.waitFor("the formats") { buttons.childCount > 0 }
        val labels = (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text.toString() }
        // Each label is a height with "p", or an audio bitrate in kbit/s marked "dash" for a DASH
        // stream. Nothing under 360p is expected.
        assertEquals(listOf("360p", "720p", "Audio 128 kbit/s dash"), labels)

        // Button 1 is 720p, which is itag 22 in the extractor's table, so the request URL ends in
        // /22.
        buttons.getChildAt(1).performClick()
        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Host.server.url + "stream/nbstatus025/22", request.uri.toString())
        // The request title keeps the video title as it is. The file name drops the colon, the
        // quotes, the bar, "?" and "#", which leaves a double space where " | " stood. The name is
        // also cut short before "Recitation".
        assertEquals("Naat Status 25: \"Light\" | Who Is Like Him? A Long Night Recitation #25", request.title)
        assertTrue(request.destination.path!!.endsWith("/Naat&BayanStatus/Naat Status 25 Light  Who Is Like Him A Long Night.mp4"))
        // Choosing a format finishes the screen.
        assertTrue(detail.isFinishing)
    }

    @Test
    fun downloadOfUnknownVideoClosesTheScreen() {
        // The id has the required 11 characters, so it matches the link pattern, but the server
        // does not know it. The screen closes and no format button is added.
        val detail = detail("https://youtu.be/unknown0001")
        detail.findViewById<View>(R.id.iv_download).performClick()
        Host.waitFor("the screen to close") { detail.isFinishing }
        assertEquals(0, detail.findViewById<LinearLayout>(R.id.main_layout).childCount)
    }

    @Test
    fun shareIconsSendTheLink() {
        val detail = detail()
        // WhatsApp and the generic share go through a chooser, so the inner intent is read from
        // EXTRA_INTENT. The Facebook share is a plain VIEW intent.
        val whatsapp = click(detail, R.id.iv_whatsup).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertEquals(link, whatsapp.getStringExtra(Intent.EXTRA_TEXT))

        val share = click(detail, R.id.iv_sharedata).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Naat Status 25", share.getStringExtra(Intent.EXTRA_SUBJECT))
        // The inner share intent carries new-task and clear-task flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, share.flags)

        val facebook = click(detail, R.id.iv_fb)
        assertEquals(Intent.ACTION_VIEW, facebook.action)
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=$link", facebook.dataString)
    }

    @Test
    fun closedInterstitialRunsTheShareItDeferred() {
        val detail = detail()
        // pendingShareId is the shared slot that the interstitial's close handler reads to choose
        // which share to run. Here it says that the Facebook icon was tapped.
        CommonClassData.pendingShareId = R.id.iv_fb
        // The interstitial is a private field reached by reflection, so renaming that field breaks
        // this test.
        val interstitial = VideoDetail::class.java.getDeclaredField("interstitial").apply { isAccessible = true }.get(detail) as InterstitialAd
        interstitial.adListener.onAdClosed()
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=$link", shadowOf(detail).nextStartedActivity.dataString)
    }

    @Test
    fun instagramSendsToItsAppElseOpensTheUrl() {
        val detail = detail()
        // The Instagram URL puts the whole YouTube link after instagram.com/.
        val url = "https://www.instagram.com/$link/?hl=en"
        val send = click(detail, R.id.iv_instra)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.instagram.android", send.`package`)

        // checkActivities makes a start fail when no activity resolves the intent. The
        // Instagram-package send fails, so the app falls back to viewing the URL, which the added
        // browser entry resolves.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        val view = click(detail, R.id.iv_instra)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.dataString)
    }
}
