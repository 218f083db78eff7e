/*
 * Feeds a RecyclerView with video rows (title, description and a thumbnail loaded through
 * Universal Image Loader) and an optional loading footer as the last row. Callers append pages
 * with addAll and wrap each page load in addLoadingFooter and removeLoadingFooter. isLoadingAdded
 * ties the footer to the last position, and getItemViewType uses it to pick the footer layout.
 * Each video added through addAll is also kept in filterlist, which getFilter searches by title.
 * publishResults then replaces the shown items with the matches and drops the footer flag.
 */
package com.galvitra.naatandbayanstatus.Adapter

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.galvitra.naatandbayanstatus.ModelResponse.VideoData
import com.galvitra.naatandbayanstatus.ModelResponse.VideoData.items
import com.galvitra.naatandbayanstatus.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

/**
 * itemClick receives the video of a tapped data row.
 */
class VideoAdapter(val mContext: Context, val itemClick: (data: VideoData.items) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * True only while the last element of items is the empty footer placeholder.
     */
    private var isLoadingAdded = false
    private var ITEM = 0
    private val LOADING = 1
    /**
     * Rows currently shown, possibly ending in a footer placeholder; search results replace this
     * list.
     */
    private var items: MutableList<items> = ArrayList()
    private var isSearch = false
    /**
     * Each video from addAll and never a footer; used as the source for searching.
     */
    private var filterlist: MutableList<items> = ArrayList()
    private var options: DisplayImageOptions? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Rebuilt on every holder creation and shared by every later bind: disk caching, view
        // reset before loading and a 300 ms fade-in.
        options = DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .displayer(FadeInBitmapDisplayer(300))
                .build()


        if (viewType == ITEM) {
            val viewItem = LayoutInflater.from(parent.context).inflate(R.layout.item_video_row, parent, false)
            return ViewHolder(viewItem);
        } else {
            val viewLoading = LayoutInflater.from(parent.context).inflate(R.layout.item_progress, parent, false);
            return LoadHolder(viewLoading);

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // items is never null, so get throws for a position past the end rather than returning
        // null.
        val userData = items?.get(position)
        val viewType = getItemViewType(position)
        if (viewType == ITEM) {
            val dataVH = holder as ViewHolder

            dataVH.tvTitle?.text = userData?.snippet?.title
            dataVH.tvDesc?.text = userData?.snippet?.description
            // The loader must be initialised before displayImage; this runs on every bind.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext))
            // Loads the medium thumbnail; the row's progress layout is visible while loading and
            // hidden on completion or failure.
            ImageLoader.getInstance().displayImage(userData?.snippet?.thumbnails?.medium?.url, dataVH.ivVideoImage, options, object : SimpleImageLoadingListener() {
                override fun onLoadingStarted(imageUri: String?, view: View?) {
                    dataVH.mProgressbar?.visibility = View.VISIBLE
                }

                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                    var message: String? = null
                    // A null fail type matches no message, so message stays null.
                    when (failReason?.type) {
                        FailReason.FailType.IO_ERROR -> message = "Please Load Image from internet"
                        FailReason.FailType.DECODING_ERROR -> message = "Image can't be decoded"
                        FailReason.FailType.NETWORK_DENIED -> message = "Downloads are denied"
                        FailReason.FailType.OUT_OF_MEMORY -> message = "Out Of Memory error"
                        FailReason.FailType.UNKNOWN -> message = "Unknown error"
                        null -> {}
                    }
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                    dataVH.mProgressbar?.visibility = View.GONE
                }

                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    dataVH.mProgressbar?.visibility = View.GONE
                }
            })
            // The listener captures this bind's video, so a recycled row reports the video it was
            // last bound to.
            dataVH.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    itemClick(userData!!)
                }
            })
        } else if (viewType == LOADING) {

            val progressVH = holder as LoadHolder
            // The footer layout shows only its spinner; it has no data to bind.
            progressVH.mProgressBar?.visibility = View.VISIBLE

        }
    }


    /**
     * Looks up the row's views once per inflated row so binds don't search the view tree again.
     */
    class ViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        var ivVideoImage: ImageView? = null
        var tvTitle: TextView? = null
        var tvDesc: TextView? = null
        var mProgressbar: LinearLayout? = null

        init {
            ivVideoImage = row?.findViewById(R.id.iv_youtube_image) as ImageView?
            tvTitle = row.findViewById(R.id.tv_youtube_title) as TextView?
            tvDesc = row.findViewById(R.id.tv_youtube_desc) as TextView?
            mProgressbar = row.findViewById(R.id.ll_progressbar) as LinearLayout?
        }
    }

    class LoadHolder(load: View) : RecyclerView.ViewHolder(load) {
        var mProgressBar: ProgressBar? = null

        init {
            mProgressBar = load.findViewById(R.id.pb_load_progress) as ProgressBar?
        }
    }

    override fun getItemCount(): Int {
        // items is never null here, so this always returns items.size, footer included.
        return if (items != null) items.size else 0
    }

    override fun getItemViewType(position: Int): Int {
        // While searching, every row is a data row, except a footer that a page added meanwhile.
        if (isSearch && !isLoadingAdded) {
            return ITEM
        } else {
            // Example: 10 videos plus a footer give size 11, so position 10 is LOADING and
            // position 9 is ITEM.
            return if (position == items!!.size - 1 && isLoadingAdded) LOADING else ITEM
        }
    }

    fun add(video: items) {
        items.add(video)
        // Notifies a single insertion at the new last index so only that row is animated in.
        notifyItemInserted(items.size - 1)
    }

    fun addAll(videos: List<items>?) {
        if (videos != null) {
            for (result in videos) {
                add(result)
            }
            // Only real videos reach filterlist; footers are added through add and so never become
            // searchable.
            filterlist.addAll(videos)
        }
    }

    fun addLoadingFooter() {
        isLoadingAdded = true
        // An empty item stands in for the footer; add puts it at the last index, where
        // getItemViewType expects it.
        add(VideoData.items())
    }

    fun removeLoadingFooter() {
        // When the list is empty or has no footer, isLoadingAdded stays unchanged.
        if (items?.size == 0 || !isLoadingAdded) {
            // Nothing to remove
        } else {
            // Cleared first, so getItemViewType no longer treats the last position as LOADING.
            isLoadingAdded = false
            // The footer is always the last element while isLoadingAdded is true.
            val position = items!!.size - 1
            val result = getItem(position)

            if (result != null) {
                items!!.removeAt(position)
                notifyItemRemoved(position)
            }
        }

    }

    fun getItem(position: Int): items? {
        return items!!.get(position)
    }


    /**
     * Ignores title and only redraws the current rows; searching goes through getFilter.
     */
    fun filter(title: String) {
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        // The worker thread filters a copy, taken here on the main thread, so pages added
        // meanwhile don't change the list under it.
        val filterlist = ArrayList(this.filterlist)
        return object : Filter() {

            override fun performFiltering(charSequence: CharSequence): FilterResults {

                val charString = charSequence.toString()
                val result: MutableList<items>
                // An empty query returns the whole copy, restoring every loaded video.
                if (charString.length == 0) {

                    result = filterlist
                } else {

                    val filteredList = ArrayList<items>()
                    for (row in filterlist) {

                        // Case-insensitive substring match on the title. Example: title "Eid
                        // Bayan" and query "bayan" lowercase to "eid bayan" and "bayan", so the
                        // row is kept.
                        if (row.snippet.title.toLowerCase().contains(charString.toLowerCase()) || row.snippet.title.contains(charSequence)) {
                            filteredList.add(row)
                        }
                    }

                    result = filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Filter runs publishResults on the main thread, after performFiltering has run on
                // a worker thread. The filtered rows hold no footer.
                items = filterResults.values as MutableList<items>
                isLoadingAdded = false
                notifyDataSetChanged()
            }
        }
    }

    /**
     * While true and no footer is flagged, getItemViewType treats every row as a data row.
     */
    fun setSearchVisible(isVisible: Boolean) {
        this.isSearch = isVisible
    }
}
