/*
 * Stand-in for the YouTube Android Player API, which no registry serves. A player is a renderer, so
 * nothing plays here: initialize reports success at once with a player that keeps the cued video
 * id and shows it as the view's text.
 */
package com.google.android.youtube.player

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

open class YouTubeBaseActivity : Activity()

class YouTubeInitializationResult

interface YouTubePlayer {
    fun cueVideo(videoId: String)

    interface Provider

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider, player: YouTubePlayer, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider, result: YouTubeInitializationResult)
    }
}

class YouTubePlayerView(context: Context, attrs: AttributeSet?) : TextView(context, attrs), YouTubePlayer.Provider {
    init {
        setBackgroundColor(Color.BLACK)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        listener.onInitializationSuccess(this, object : YouTubePlayer {
            override fun cueVideo(videoId: String) {
                text = "Cued video: $videoId"
            }
        }, false)
    }
}
