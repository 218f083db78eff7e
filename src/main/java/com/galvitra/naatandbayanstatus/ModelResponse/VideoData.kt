/*
 * Gson-mapped shape of a paged video list response. It holds page tokens, a total result count,
 * and items that each carry a video id plus a snippet with a title, a description and a medium
 * thumbnail URL. Every class is Serializable, so the whole tree can travel in a Bundle or an
 * Intent extra.
 */
package com.galvitra.naatandbayanstatus.ModelResponse

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class VideoData : Serializable {
    var nextPageToken: String=""
    var prevPageToken: String=""

    @SerializedName("items")
    var videodata: List<items>? = null

    class items : Serializable {
        var kind: String=""
        var etag: String=""
        /**
         * Being lateinit, id and snippet throw UninitializedPropertyAccessException on read if the
         * JSON object lacks them, since Gson then leaves the field unset.
         */
        @SerializedName("id")
        lateinit var id:VideoId

        class VideoId:Serializable{
          var videoId:String=""
        }
        @SerializedName("snippet")
        lateinit var snippet:Snippet

        class Snippet:Serializable{
           @SerializedName("thumbnails")
            lateinit var thumbnails:Thumbnails
           var title:String=""
            var description:String=""
           class Thumbnails:Serializable{
               @SerializedName("medium")
                lateinit var medium:Medium
               class Medium:Serializable{
                   var url:String=""
               }

           }
        }

    }

    @SerializedName("pageInfo")
    var pagedetail: pageInfo? = null

    class pageInfo : Serializable {
        var totalResults: Int = 0
    }


}
