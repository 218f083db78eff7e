package com.galvitra.naatandbayanstatus.WebServices

import android.os.Handler
import android.os.Looper
import com.galvitra.naatandbayanstatus.ModelResponse.VideoData
import com.galvitra.naatandbayanstatus.Util.CommonClassData
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import com.galvitra.naatandbayanstatus.WebServices.ApiClient as YouTubeApi

// The YouTube Data API's search, asked for one page of a channel's videos.
interface ApiClient {

    @GET("search")
    fun searchVideo(@Query("part") part: String,
                    @Query("channelId") channelId: String,
                    @Query("maxResults") maxResults: Int,
                    @Query("pageToken") pageToken: String,
                    @Query("key") key: String): Call<VideoData>

    object ApiClient {
        fun create(): YouTubeApi {
            val retrofit = Retrofit.Builder()
                    .baseUrl(CommonClassData.BaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // The callbacks touch views, so they always run on the main thread.
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .build()
            return retrofit.create(YouTubeApi::class.java)
        }
    }
}
