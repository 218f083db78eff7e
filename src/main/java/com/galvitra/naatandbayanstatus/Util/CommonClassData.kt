/*
 * Holds app-wide settings in a companion object: the YouTube Data API base URL, key and channel
 * id, a page size of 20, a link prefix and ad unit ids, plus a connectivity check.
 */
package com.galvitra.naatandbayanstatus.Util

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast
import com.galvitra.naatandbayanstatus.R

class CommonClassData {


    companion object {
        // A setting: the start and the tests point it at the stand-in server on this machine.
        var BaseUrl = "https://www.googleapis.com/youtube/v3/"
        val key = "YOUR_YOUTUBE_API_KEY"
        val channelId = "YOUR_CHANNEL_ID"
        val maxResult = 20
        val videoUrl="https://youtu.be/"
        /**
         * Returns true only when an active network is connected or connecting; otherwise it shows
         * a toast and returns false, so the nullable result is never null here.
         */
        fun isOnline(mContext: Context): Boolean? {
            val conMgr = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = conMgr.activeNetworkInfo
            return if (netInfo != null && netInfo.isConnectedOrConnecting) {
                true
            } else {
                Toast.makeText(mContext, "Please check your internet connection, and Try Again", Toast.LENGTH_SHORT).show()
                false
            }
        }

        var pendingShareId = R.id.iv_download
        var bannerAd_id = "YOUR_BANNER_AD_UNIT_ID"
        var interstitialAd_id = "YOUR_INTERSTITIAL_AD_UNIT_ID"

    }
}
