/*
 * Shows one video from the "id", "title" and "desc" intent extras in an embedded YouTube player,
 * with controls to share its link or download it. Downloading runs the link through
 * YouTubeExtractor, adds one button per kept format to mainLayout, and a tap hands that format's
 * URL to the system DownloadManager and closes the screen. Share taps go through onClick, which
 * shows the interstitial first when online and an ad is loaded, stores the tapped view id in
 * CommonClassData.pendingShareId, and lets the ad's close callback call share with it. A banner ad
 * is built in code and added to the unitads container.
 */
package com.galvitra.naatandbayanstatus

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.widget.CardView
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import at.huber.youtubeExtractor.VideoMeta
import at.huber.youtubeExtractor.YouTubeExtractor
import at.huber.youtubeExtractor.YtFile

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.galvitra.naatandbayanstatus.Util.CommonClassData

import java.io.File

class VideoDetail : YouTubeBaseActivity(), View.OnClickListener {
    /**
     * Holds the "id" extra, which is used as a full link: it is shared, passed to the extractor
     * and embedded in the Instagram URL, and only getVideoId cuts the bare id out of it for the
     * player.
     */
    private var youtubeLink : String? = null
    /**
     * Container that receives the generated download buttons.
     */
    private  var mainLayout : LinearLayout?= null
    private  var cvDownloadlist: CardView?= null
    /**
     * Shared by the share and download paths; its close listener performs the share that was
     * deferred while the ad showed.
     */
    private lateinit var interstitial: InterstitialAd
    private var llunitads: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_detail)
        // Must run before any click handler, since showInterstitial and onClick read the lateinit
        // interstitial.
        requestInterstitial(this)
        val ivDownload = findViewById<View>(R.id.iv_download) as ImageView
        val ivShare = findViewById<View>(R.id.iv_sharedata) as ImageView
        val ivWhatsup = findViewById<View>(R.id.iv_whatsup) as ImageView
        val ivFacebook = findViewById<View>(R.id.iv_fb) as ImageView
        ivWhatsup.setOnClickListener(this)
        ivShare.setOnClickListener(this)
        ivFacebook.setOnClickListener(this)
        mainLayout = findViewById<View>(R.id.main_layout) as LinearLayout
        cvDownloadlist = findViewById<View>(R.id.cv_download_list) as CardView
        llunitads = findViewById<View>(R.id.unitads) as LinearLayout
        val mPlayer = findViewById<View>(R.id.player) as YouTubePlayerView
        // getVideoId expects this to be a link in youtu.be or watch?v= form.
        youtubeLink = intent.getStringExtra("id")

        unitAds()
        val tvTitle = findViewById<TextView>(R.id.tv_detail_title)
        tvTitle.text =(intent.getStringExtra("title"))

        val tvDesc = findViewById<TextView>(R.id.tv_detail_desc)
        tvDesc.text =(intent.getStringExtra("desc"))
        // The player only cues the video, so nothing plays until the user presses play.
        mPlayer.initialize(CommonClassData.key,
                object : YouTubePlayer.OnInitializedListener {
                    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, b: Boolean) {
                        val id = intent.getStringExtra("id")
                        youTubePlayer.cueVideo(getVideoId(id))
                    }
                    override fun onInitializationFailure(provider: YouTubePlayer.Provider, youTubeInitializationResult: YouTubeInitializationResult) {
                    }
                })
        ivDownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showInterstitial()
                // The !! assumes the "id" extra was present, otherwise the tap throws.
                getYoutubeDownloadUrl(youtubeLink!!)
            }
        })
        val instaDownload = findViewById<ImageView>(R.id.iv_instra)
        instaDownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tries the Instagram app first and falls back to opening the same URL in any app
                // that views it; any other exception is only printed.
                try {
                    val uri = Uri.parse("https://www.instagram.com/" + youtubeLink + "/?hl=en")
                    val instagramIntent = Intent(Intent.ACTION_SEND, uri)
                    instagramIntent.setPackage("com.instagram.android")
                    try {
                        startActivity(instagramIntent)
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.instagram.com/" + youtubeLink+ "/?hl=en")))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    // extract the download links and add a button for each usable format
    fun getYoutubeDownloadUrl(url: String) {
        object : YouTubeExtractor(this@VideoDetail) {
            override fun onExtractionComplete(ytFiles: SparseArray<YtFile>?, vMeta: VideoMeta) {
                // A null result means no formats could be read, and the whole screen is closed.
                if (ytFiles == null) {
                    finish()
                    return
                }
                for (i in 0 until ytFiles.size()) {
                    val ytfile = ytFiles.get(ytFiles.keyAt(i))
                    // Height -1 marks an audio-only format, so audio is always kept; video is kept
                    // from 360 upward, e.g. 240 is skipped and 360 or 720 get buttons.
                    if (ytfile.format.height != -1 && ytfile.format.height < 360) {
                        continue
                    }
                    addButtonToMainLayout(vMeta.title, ytfile)
                }
            }
        }.extract(url, true, false)
    }

    //to generate download button
    private fun addButtonToMainLayout(videoTitle: String, ytfile: YtFile) {
        // Builds the label from the format, e.g. height 720 with a DASH container gives "720p
        // dash", and an audio format at 128 kbit/s gives "Audio 128 kbit/s".
        val btnText =ytfile.format.let {if(it.height == -1)"Audio "+ it.audioBitrate+" kbit/s" else ytfile.format.height.toString()+"p" } + (ytfile.format.let {if(it.isDashContainer) " dash" else ""})
        val btn = Button(this)
        btn.text = (btnText)
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Titles over 55 characters are cut to their first 55 before the extension is
                // added; the title passed as the download name stays whole.
                var filename = if (videoTitle.length > 55) videoTitle.substring(0, 55) + "."+ytfile.format.ext else videoTitle + "." + ytfile.format.ext
                // Strips the characters \ > < " | * ? % : # / from the whole name, e.g. "A:
                // B?.mp4" becomes "A B.mp4".
                filename = filename.replace("[\\\\><\"|*?%:#/]".toRegex(), "")
                downloadFromUrl(ytfile.url, videoTitle, filename)
                // Closes the screen right after queuing, so only one format is downloaded per
                // visit.
                finish()
            }
        })
        mainLayout?.addView(btn)
    }

    //    start downloading
    private fun downloadFromUrl(youtubeDlUrl: String, downloadTitle: String, fileName: String) {
        // Creates the folder at the external storage root if it is missing; the request below
        // names the same folder as its public destination directory.
        val file = File(Environment.getExternalStorageDirectory().toString() + "/Naat&BayanStatus" )
        if (!file.exists()){
            file.mkdirs()
        }
        val uri = Uri.parse(youtubeDlUrl)
        val request = DownloadManager.Request(uri)

        request.setTitle(downloadTitle)
        request.allowScanningByMediaScanner()
        // Keeps the system notification visible during the download and after it finishes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir("/Naat&BayanStatus", fileName)

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // The returned download id is not kept, so this activity does not follow the download's
        // progress.
        manager.enqueue(request)
    }

    //get video id, from a youtu.be/ID or a watch?v=ID link
    fun getVideoId(url: String): String {
        // Keeps the text after the last slash, then the text after "v=" if present, e.g.
        // "watch?v=abc" gives "abc" and a youtu.be link ending in "/abc" gives "abc" directly.
        return url.substring(url.lastIndexOf("/") + 1).substringAfter("v=")
    }


    //banner ads
    fun unitAds() {
        // The banner is created in code rather than in the layout, and is only added if the
        // unitads container was found.
        val admobView = AdView(this)
        admobView.adUnitId = CommonClassData.bannerAd_id
        admobView.adSize = AdSize.LARGE_BANNER
        // The request also registers a fixed test device id with the ad SDK.
        val adRequest = AdRequest.Builder()
                .addTestDevice("5A424C8376344AD76CFB0AD98672F4C2")
                .build()

        admobView.loadAd(adRequest)
        llunitads?.addView(admobView)

    }
     //interstitial ads
     fun requestInterstitial(mContext: Context) {
        interstitial = InterstitialAd(mContext)
        interstitial.adUnitId = CommonClassData.interstitialAd_id
        val adRequest = AdRequest.Builder()
                .addTestDevice("5A424C8376344AD76CFB0AD98672F4C2")
                .build()
        interstitial.loadAd(adRequest)

        interstitial.setAdListener(object : AdListener() {
            // Runs the share stored before the ad was shown, then loads the next ad with a plain
            // request so a later tap can show one again.
            override fun onAdClosed() {
                share(CommonClassData.pendingShareId)
                interstitial.loadAd(AdRequest.Builder().build())
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdOpened() {

            }

            override fun onAdLoaded() {

            }
        })
    }
    fun showInterstitial(){

        // If no ad is loaded, nothing is shown and the download buttons are still produced by the
        // caller.
        if (interstitial.isLoaded) {
            interstitial.show()
            // Closing this ad runs no share.
            CommonClassData.pendingShareId = R.id.iv_download
        }
    }

    override fun onClick(v: View) {
        // Offline, or with no ad ready, the share runs at once; otherwise it waits for the ad's
        // close callback.
        if (CommonClassData.isOnline(this) == true) {

            if (interstitial.isLoaded) {
                interstitial.show()
                // The id is stored right after show(); the close callback reads it only once the
                // user dismisses the ad.
                CommonClassData.pendingShareId = v.id
            } else {
                share(v.id)
            }
        }else{
            share(v.id)
        }
    }
    fun share(id: Int) {

        // Ids other than these three, such as iv_download, do nothing.
        when (id) {
            R.id.iv_whatsup -> shareLinkWhatsapp()
            R.id.iv_sharedata -> shareLinkOtherApp()
            R.id.iv_fb -> postLinkfacebook()
        }
    }

    fun shareLinkWhatsapp() {
        try {
            val waIntent = Intent(Intent.ACTION_SEND)
            waIntent.type = "text/plain"
            // Limits the send intent to the WhatsApp package, with the link as plain text.
            waIntent.setPackage("com.whatsapp")
            waIntent.putExtra(Intent.EXTRA_TEXT, youtubeLink)
            startActivity(Intent.createChooser(waIntent, "Share Video Link"))
        } catch (e: PackageManager.NameNotFoundException) {
            Toast.makeText(applicationContext, "WhatsApp Not Installed", Toast.LENGTH_SHORT).show()
        }
    }
    //   facebook share
    fun postLinkfacebook() {
        var facebookAppFound = false
        var share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, youtubeLink )
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(youtubeLink))
        // Looks through the apps that accept this send intent and picks the first whose package
        // name contains the Facebook app package, targeting that activity directly.
        val activityList = packageManager.queryIntentActivities(share, 0)
        for (app in activityList) {
            if (app.activityInfo.packageName.contains("com.facebook.katana")) {
                val activityInfo = app.activityInfo
                val name = ComponentName(activityInfo.applicationInfo.packageName,
                        activityInfo.name)
                share.addCategory(Intent.CATEGORY_LAUNCHER)
                share.component = name
                facebookAppFound = true
                break
            }
        }
        // Without the Facebook app, opens the web sharer page with the link appended as its u
        // parameter instead.
        if (!facebookAppFound) {
            val sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + youtubeLink
            share = Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl))
        }
        startActivity(share)
    }
    //   general share
    fun shareLinkOtherApp() {
        val sharingIntent = Intent(android.content.Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        // Starts the chooser in a new, cleared task.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Uses the "title" extra as the subject and the link as the shared text.
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, intent.getStringExtra("title") )
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,  youtubeLink)
        startActivity(Intent.createChooser(sharingIntent, "Share a link"))
    }
}
