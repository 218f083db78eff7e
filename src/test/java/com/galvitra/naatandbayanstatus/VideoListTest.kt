/*
 * Exercises MainActivity's video list against the local YouTube server. It covers a first page of
 * 20 rows plus a loading footer, and paging by scrolling to the end until the last page. It also
 * covers toasts for failures and an offline start, a title search that pauses paging, the
 * clipboard-link dialog, and row clicks that open VideoDetail. The helpers start the server,
 * launch MainActivity and wait on the main looper for the list. They read rows from VideoAdapter,
 * where view type 0 is a video and 1 the footer. withApiAt swaps the shared
 * CommonClassData.BaseUrl for one call and then restores it.
 */
package com.galvitra.naatandbayanstatus

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galvitra.naatandbayanstatus.Adapter.VideoAdapter
import com.galvitra.naatandbayanstatus.ModelResponse.VideoData
import com.galvitra.naatandbayanstatus.Util.CommonClassData
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import youtubeserver.YouTubeServer

@RunWith(RobolectricTestRunner::class)
class VideoListTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The clipboard is set before launch because the activity checks it on start to decide whether
     * to open the link dialog.
     */
    private fun main(clip: String? = null): MainActivity {
        Host.server
        if (clip != null) (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", clip))
        return Host.launch(Intent(app, MainActivity::class.java))
    }

    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.rv_videoList)

    private fun loaded(main: MainActivity): VideoAdapter {
        // The list becomes visible once the first page is in, and the progress bar then hides.
        Host.waitFor("the first page") { list(main).isShown }
        return list(main).adapter as VideoAdapter
    }

    /**
     * Keeps only view type 0, so the footer row is never read as a video.
     */
    private fun titles(adapter: VideoAdapter) = (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 0 }
            .map { adapter.getItem(it)!!.snippet.title }

    /** The numbers of the videos listed, as "Status 7:". */
    private fun numbers(adapter: VideoAdapter) = titles(adapter).map { Regex("Status \\d+:").find(it)!!.value }

    /**
     * Jumping to the top and pausing first makes the jump to the last row a fresh scroll event.
     * That event lets onScrolled see first visible position plus visible count reach the item
     * count. The 500 ms pause lets any page request it started finish.
     */
    private fun scrollToEnd(main: MainActivity) {
        list(main).scrollToPosition(0)
        Host.pause(100)
        list(main).scrollToPosition(list(main).adapter!!.itemCount - 1)
        Host.pause(500)
    }

    /** Runs [run] with the app's API address at [url], after the stand-in's start has set its own. */
    private fun <T> withApiAt(url: String, run: () -> T): T {
        // The server must start before BaseUrl is saved, because starting it overwrites BaseUrl.
        // Saving first would restore the wrong address.
        Host.server
        val real = CommonClassData.BaseUrl
        CommonClassData.BaseUrl = url
        try {
            return run()
        } finally {
            CommonClassData.BaseUrl = real
        }
    }

    @Test
    fun firstPageShowsRowsAndLoadingFooter() {
        val main = main()
        val adapter = loaded(main)
        assertEquals(View.GONE, main.findViewById<View>(R.id.pb_progress).visibility)
        assertTrue(main.findViewById<LinearLayout>(R.id.unitads).getChildAt(0) is AdView)
        // 20 videos, plus the loading footer at index 20.
        assertEquals(21, adapter.itemCount)
        assertEquals(1, adapter.getItemViewType(20))
        val row = list(main).getChildAt(0)
        assertEquals("Naat Status 1: Mercy", row.findViewById<TextView>(R.id.tv_youtube_title).text)
        assertEquals("A short naat clip about mercy.", row.findViewById<TextView>(R.id.tv_youtube_desc).text)
        Host.waitFor("the thumbnail") { row.findViewById<ImageView>(R.id.iv_youtube_image).drawable != null }
    }

    @Test
    fun offlineShowsToastAndAsksForNothing() {
        // A null active network makes the activity report no connection without sending any
        // request.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val main = main()
        Host.pause(500)
        assertEquals("Please check your internet connection, and Try Again", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list(main).adapter!!.itemCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pb_progress).visibility)
    }

    @Test
    fun failedFirstPageHidesProgressAndTellsWhy() {
        // Port 1 refuses connections, which gives a connect failure. The none/ path is unknown to
        // the server and answers 404.
        for ((url, why) in listOf("http://localhost:1/" to "Failed to connect", Host.server.url + "none/" to "HTTP 404")) {
            // The toast appears only after the asynchronous failure callback, so the wait happens
            // inside withApiAt, before the address is restored.
            val main = withApiAt(url) { main().also { Host.waitFor("the failure") { ShadowToast.shownToastCount() > 0 } } }
            assertEquals(View.GONE, main.findViewById<View>(R.id.pb_progress).visibility)
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(why))
            ShadowToast.reset()
        }
    }

    @Test
    fun scrollingToTheEndAppendsNextPageUntilTheLast() {
        val main = main()
        val adapter = loaded(main)
        // With the API at a dead port, the second-page request fails. The count stays 21 and the
        // footer stays in place.
        withApiAt("http://localhost:1/") { scrollToEnd(main) }
        assertEquals(21, adapter.itemCount)
        // With the address restored, the same scroll asks again, so a failed page is retried
        // rather than treated as the last one.
        scrollToEnd(main)
        // 20 rows plus 5 gives 25. Index 24 is a video, so the footer is gone after the last page.
        Host.waitFor("the second page") { adapter.itemCount == 25 }
        assertEquals(0, adapter.getItemViewType(24))
        assertEquals((1..25).map { "Status $it:" }, numbers(adapter))
        // At the last page, scrolling requests nothing more.
        scrollToEnd(main)
        assertEquals(25, adapter.itemCount)
    }

    @Test
    fun channelOfOneFullPageShowsItOnce() {
        // A channel of exactly 20 videos fills one page. Scrolling to the end must leave those 20
        // rows once each, in order.
        val server = YouTubeServer(count = 20)
        val main = withApiAt(server.url + "youtube/v3/") { main().also { loaded(it); scrollToEnd(it) } }
        assertEquals((1..20).map { "Status $it:" }, numbers(list(main).adapter as VideoAdapter))
        server.stop()
    }

    @Test
    fun searchFiltersTitlesIgnoringCaseAndPausesPaging() {
        val main = main()
        val adapter = loaded(main)
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search)
        // Matching ignores case. Among videos 1 to 20, the even ones are bayans, so "BAYAN STATUS
        // 1" matches 10, 12, 14, 16 and 18, which makes 5 rows.
        search.expandActionView()
        (search.actionView as SearchView).setQuery("BAYAN STATUS 1", false)
        Host.waitFor("the filter") { adapter.itemCount == 5 }
        assertEquals(listOf(10, 12, 14, 16, 18).map { "Bayan Status $it" }, titles(adapter).map { it.substringBefore(':') })
        // Scrolling while filtered must not load a page; the later wait for exactly 20 rows shows
        // that none arrived.
        scrollToEnd(main)
        (search.actionView as SearchView).setQuery("", false)
        // An empty query still yields filtered rows, which have no footer, so the count is 20, not
        // 21.
        Host.waitFor("all rows") { adapter.itemCount == 20 }
        // Collapsing the search resumes paging, so the next scroll loads page two.
        search.collapseActionView()
        scrollToEnd(main)
        Host.waitFor("the second page") { adapter.itemCount >= 25 }
        assertEquals((1..25).map { "Status $it:" }, numbers(adapter))
    }

    @Test
    fun youtuLinkOnClipboardOpensPrefilledDialogWhoseButtonOpensTheVideo() {
        // A youtu.be link on the clipboard opens the URL dialog at once, filled in with that link.
        val main = main("https://youtu.be/nbstatus002")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Host.texts(dialog.window!!.decorView).contains("Download Video Form Url"))
        val url = dialog.findViewById<EditText>(R.id.dialogUrl)!!
        assertEquals("https://youtu.be/nbstatus002", url.text.toString())
        // The button sends the edited text, not the clipboard text.
        url.setText("https://youtu.be/nbstatus004")
        dialog.findViewById<View>(R.id.dialogLoginBtn)!!.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(VideoDetail::class.java.name, opened.component!!.className)
        assertEquals("https://youtu.be/nbstatus004", opened.getStringExtra("id"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun pasteMenuOpensEmptyDialogForOtherClipboardText() {
        val main = main("https://example.com/naat")
        // No dialog with the URL field is shown at start for a non-YouTube clip.
        assertFalse(ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.dialogUrl) != null })
        // The paste menu opens the dialog anyway, with the field empty.
        shadowOf(main).clickMenuItem(R.id.menu_paste)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("", dialog.findViewById<EditText>(R.id.dialogUrl)!!.text.toString())
        dialog.findViewById<View>(R.id.dialogCancelBtn)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun clickOnRowOpensVideoDetailWithItsLink() {
        val main = main()
        loaded(main)
        // Child 1 is the second video. Its intent carries a youtu.be link built from the video id,
        // plus the title and description.
        list(main).getChildAt(1).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(VideoDetail::class.java.name, opened.component!!.className)
        assertEquals("https://youtu.be/nbstatus002", opened.getStringExtra("id"))
        assertEquals("Bayan Status 2: Patience", opened.getStringExtra("title"))
        assertEquals("A short bayan clip about patience.", opened.getStringExtra("desc"))
    }

    @Test
    fun adapterFooterIsTheLastRowUntilRemovedAndFilteredRowsHaveNone() {
        // The adapter is built directly with an empty click handler; no activity takes part.
        val adapter = VideoAdapter(app) {}
        // Removing a footer that was never added leaves the adapter empty without failing.
        adapter.removeLoadingFooter()
        assertEquals(0, adapter.itemCount)
        adapter.addAll(listOf("Naat One", "Bayan Two").map { VideoData.items().apply { snippet = VideoData.items.Snippet().apply { title = it } } })
        adapter.addLoadingFooter()
        adapter.setSearchVisible(true)
        // The footer stays last even after search is made visible, until a filter runs.
        assertEquals(listOf(0, 0, 1), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        // Filtering publishes its results through the main looper, hence the wait.
        adapter.filter.filter("bayan")
        Host.waitFor("the filter") { adapter.itemCount == 1 }
        // removeLoadingFooter on the filtered rows must not drop the one matched video.
        adapter.removeLoadingFooter()
        assertEquals("Bayan Two", titles(adapter).single())
    }
}
