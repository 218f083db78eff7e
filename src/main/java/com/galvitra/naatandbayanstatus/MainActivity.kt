/*
 * Shows a channel's videos from a paged search API in a RecyclerView, loading further pages as the
 * user scrolls, filtering rows through a search box, showing a banner ad, and offering a dialog
 * that opens a pasted link. onCreate wires the toolbar, clipboard check, ad, scroll listener and
 * adapter, then requests the first page. The scroll listener reads isLastPage, isLoading and
 * totalPages from the activity and calls showVideoDataNextPage, which sends the lastToken saved
 * from the previous response. Paging is suspended while the search view is expanded. List taps and
 * the dialog both start VideoDetail with an "id" extra.
 */
package com.galvitra.naatandbayanstatus

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.galvitra.naatandbayanstatus.Adapter.VideoAdapter
import com.galvitra.naatandbayanstatus.ModelResponse.VideoData
import com.galvitra.naatandbayanstatus.Util.CommonClassData
import com.galvitra.naatandbayanstatus.Util.PaginationScrollListener
import com.galvitra.naatandbayanstatus.WebServices.ApiClient

import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class MainActivity : AppCompatActivity(){
    /**
     * Holds only the most recently received page; the adapter keeps the accumulated rows.
     */
    private var videoList: List<VideoData.items>? = null
    private var mProgressBar: ProgressBar? = null
    private var rvVideoRecyclerView: RecyclerView? = null
    /**
     * Container that unitAds fills with the banner view.
     */
    private var llunitads: LinearLayout?=null


    lateinit var layoutManager: LinearLayoutManager
        private lateinit var adapter: VideoAdapter


    private lateinit var searchView: SearchView
    /**
     * True while the search action view is expanded; loadMoreItems checks it so no new page is
     * appended into filtered results.
     */
    private var isSearchVisible=false
    /**
     * Clipboard text read once in getCopyLink; showPutUrlDialog uses it to prefill the URL field.
     */
    private var pasteData: String? = ""
    lateinit var clipboard:ClipboardManager
    private var isLastPage = false
    private var isLoading = false
    /**
     * Page token from the last response; it is empty for the first request.
     */
    private var lastToken=""
    /**
     * One-based: the first page counts as 1, it is raised before each next-page request and
     * lowered again on failure.
     */
    private var currentPage = 1
    /**
     * Computed once from the first response and compared against currentPage after every page.
     */
    private var totalPages = 0
    private var totalResult=0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        //apply toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.title = getString(R.string.app_name)
        supportActionBar!!.elevation = 4.0f

        //implement copy link
        clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Runs right after the clipboard is assigned, which the lateinit field requires, so the
        // URL dialog can appear at launch before the list loads.
        getCopyLink()


        //get id from view and set
        mProgressBar =findViewById(R.id.pb_progress)
        //ads view id
        llunitads = findViewById<View>(R.id.unitads) as LinearLayout
        // llunitads must be found before this call or the ad view has nowhere to go.
        unitAds()

        rvVideoRecyclerView = findViewById(R.id.rv_videoList)
        rvVideoRecyclerView?.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(this)

        //set on scroll listener
        rvVideoRecyclerView?.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            // These getters read the activity's fields live on every scroll event rather than
            // copying them once.
            override val isLastPage: Boolean
                get() = this@MainActivity.isLastPage
            override val isLoading: Boolean
                get() = this@MainActivity.isLoading
            override val totalPageCount: Int
                get() = this@MainActivity.totalPages

            // Setting isLoading before the request keeps the listener from asking again until a
            // response clears it.
            override fun loadMoreItems() {
                if(!isSearchVisible){
                    this@MainActivity.isLoading = true
                    currentPage += 1
                    showVideoDataNextPage()
                }

            }
        })

        rvVideoRecyclerView?.layoutManager = layoutManager
        // The adapter must exist before showVideoDataFirstPage and before the menu is created,
        // since both the network callback and the search listeners call into it.
        adapter = VideoAdapter(applicationContext){ userData: VideoData.items ->
            performOnClick(userData)}
        rvVideoRecyclerView?.adapter = adapter
        showVideoDataFirstPage()
    }

    /**
     * Builds the banner at runtime with the unit id from CommonClassData and a request that
     * registers one test device, then attaches it to llunitads.
     */
    fun unitAds(){
//            ads
        val mAdView = AdView(this)
        mAdView.adUnitId = CommonClassData.bannerAd_id
        mAdView.adSize= AdSize.BANNER
        val adRequest = AdRequest.Builder()
                .addTestDevice("5A424C8376344AD76CFB0AD98672F4C2")
                .build()
        mAdView.loadAd(adRequest)

        llunitads?.addView(mAdView)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_add_url, menu)
        val searchViewItem = menu!!.findItem(R.id.menu_search)
        searchView = searchViewItem.actionView as SearchView
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = "Search Title"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Every keystroke, including an empty query, is handed to the adapter's filter;
                // returning false leaves default SearchView handling in place.
                adapter.filter.filter(newText)
                return false
            }
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })
        MenuItemCompat.setOnActionExpandListener(searchViewItem, object : MenuItemCompat.OnActionExpandListener {
            // Returning true from both handlers lets the expand or collapse go ahead; the adapter
            // is told the new mode each time.
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                isSearchVisible=true
                adapter.setSearchVisible(isSearchVisible)
                return true
            }
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                isSearchVisible=false
                adapter.setSearchVisible(isSearchVisible)
                return true
            }
        })

        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Only the paste item is handled here; every other item falls through to the superclass.
        if (id == R.id.menu_paste) {
            showPutUrlDialog()
            return true
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Joins CommonClassData.videoUrl with the item's video id to form the "id" extra, and passes
     * title and description alongside.
     */
    private fun performOnClick(userData: VideoData.items) {
        val intent = Intent(applicationContext, VideoDetail::class.java)
        intent.putExtra("id", CommonClassData.videoUrl  + userData.id.videoId)
        intent.putExtra("title",userData.snippet.title)
        intent.putExtra("desc",userData.snippet.description)
        startActivity(intent)
    }

    //api call for video
    private fun showVideoDataFirstPage() {
        // When offline no request is made, so the progress bar stays visible and the list stays
        // hidden.
        if(CommonClassData.isOnline(this)==true) {
            val api = ApiClient.ApiClient.create()
            // Requests the "snippet" part for the channel, maxResult items per page, starting at
            // lastToken.
            api.searchVideo("snippet", CommonClassData.channelId, CommonClassData.maxResult, lastToken, CommonClassData.key)
                .enqueue(object : Callback<VideoData> {
                    override fun onResponse(call: Call<VideoData>, response: Response<VideoData>) {
                        try {
                            if (response.body() != null) {
                                try {
                                    lastToken = response.body()!!.nextPageToken
                                    // Without pagedetail the total counts as 0, so this page is
                                    // shown as the last.
                                    totalResult= response.body()!!.pagedetail?.totalResults ?: 0
                                    videoList = response.body()?.videodata
                                    adapter.addAll(videoList)
                                    // Page count is pages of maxResult videos, adding one for a
                                    // part page, e.g. 45 results give 2.25 + 1 = 3 pages and 40 give 2.
                                    var pageCount:Float=totalResult/CommonClassData.maxResult.toFloat()
                                    if(pageCount>pageCount.toInt()){ pageCount+=1 }

                                    // Truncation to Int drops the fraction, so the added one
                                    // stands for the part page.
                                    totalPages=pageCount.toInt()

                                    // With 3 pages and currentPage 1 a footer is added; with 1 or
                                    // 0 pages isLastPage is set and no footer appears.
                                    if (currentPage < totalPages)
                                        adapter.addLoadingFooter()
                                    else
                                        isLastPage = true

                                    // The list is revealed only on this success path.
                                    mProgressBar?.visibility=View.GONE
                                    rvVideoRecyclerView?.visibility=View.VISIBLE
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            } else onFailure(call, HttpException(response))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Hides the progress bar but leaves the list hidden, so the screen is left
                    // empty.
                    override fun onFailure(call: Call<VideoData>, t: Throwable) {
                        Log.e("Error", "" + t.message)
                        mProgressBar?.visibility=View.GONE
                        Toast.makeText(applicationContext, "" + t.message, Toast.LENGTH_SHORT).show()
                    }
                })
        }}

    /**
     * Sends the same search as the first page, but with the token saved from the previous
     * response.
     */
    private fun showVideoDataNextPage() {
        if(CommonClassData.isOnline(this)==true) {
            val api = ApiClient.ApiClient.create()
            api.searchVideo("snippet", CommonClassData.channelId, CommonClassData.maxResult, lastToken, CommonClassData.key)
                .enqueue(object : Callback<VideoData> {
                    override fun onResponse(call: Call<VideoData>, response: Response<VideoData>) {
                        try {
                            if (response.body() != null) {
                                try {
                                    // The footer is removed and isLoading cleared when a body
                                    // arrives; on a null body or onFailure the footer stays and
                                    // the next scroll to the end asks for the same page again.
                                    videoList = null
                                    lastToken = ""
                                    adapter.removeLoadingFooter()
                                    isLoading = false

                                    // The freshly saved token is what the following scroll request
                                    // will send.
                                    lastToken = response.body()!!.nextPageToken
                                    videoList = response.body()?.videodata
                                    adapter.addAll(videoList)

                                    //controls if the loaded page is not the last
                                    if (currentPage != totalPages)
                                        adapter.addLoadingFooter()
                                    else
                                        isLastPage = true
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            } else onFailure(call, HttpException(response))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Clearing isLoading lets the listener fire again, and lowering currentPage
                    // keeps the count matching the pages actually loaded.
                    override fun onFailure(call: Call<VideoData>, t: Throwable) {
                        Log.e("Error", "" + t.message)
                        isLoading = false
                        currentPage -= 1
                    }
                })
        }}

    //check copy link
    private fun getCopyLink() {
        // With an empty clipboard clipItem is null, and Kotlin's nullable toString yields the text
        // "null", which never matches the link check.
        val clipItem: ClipData.Item? = clipboard.primaryClip?.getItemAt(0)
        pasteData = clipItem?.text.toString()
        // Only text containing "://youtu.be/" opens the dialog at launch.
        if (pasteData!!.contains("://youtu.be/")) {
            showPutUrlDialog()
        }
    }


    /**
     * pasteData is not re-read here, so the prefill reflects the clipboard as it was when the
     * activity was created.
     */
    private fun showPutUrlDialog() { //call dialog method
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.url_dialog, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogLayout)
            .setTitle("Download Video Form Url").show()
        val urlText = dialogLayout.findViewById<EditText>(R.id.dialogUrl)

        // Any other clipboard text leaves the field empty for manual entry.
        if (pasteData!!.contains("://youtu.be/")) {
            urlText.setText(pasteData)
        } else {
            urlText.setText("")
        }
        dialogLayout.findViewById<Button>(R.id.dialogLoginBtn).setOnClickListener {
            val intent = Intent(applicationContext,
                VideoDetail::class.java)
            // The entered text is passed as the "id" extra unchanged, unlike performOnClick, which
            // prefixes CommonClassData.videoUrl.
            intent.putExtra("id", urlText.text.toString())
            startActivity(intent)
            dialog.dismiss()
        }
        dialogLayout.findViewById<Button>(R.id.dialogCancelBtn).setOnClickListener {
            // Cancel closes the dialog without starting anything.
            dialog.dismiss()
        }
    }

}
