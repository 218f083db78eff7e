/*
 * Shows a splash screen that remembers a YouTube link shared into the app, asks for storage write
 * access, then plays a split-panel exit animation and opens the next screen. Control runs from
 * onCreate to requestPermission. On API 23 and up it goes on through the system's
 * onRequestPermissionsResult callback to navigateToNextScreen. The left panel's animation listener
 * then posts a delayed task that starts the next activity and finishes this one. The link captured
 * in onCreate and the PrefManager first-launch flag together pick the next screen.
 */
package com.galvitra.naatandbayanstatus

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView

import com.galvitra.naatandbayanstatus.Util.PrefManager

class SplaceActivity : AppCompatActivity() {

    var flleft: FrameLayout? = null
    var flright: FrameLayout? = null
    var llsplash: ImageView? = null
    var prefManager: PrefManager? = null
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult so
     * that unrelated results are ignored.
     */
    private val REQUEST_PERMISSION = 100
    /**
     * Holds the whole shared text, not just a video id, and is only read once the delayed
     * navigation task runs.
     */
    var youtubeLink: String? = null
    private val SPLASH_TIME_OUT = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splace_screen)
        flleft = findViewById<View>(R.id.fl_left) as FrameLayout
        flright = findViewById<View>(R.id.fl_right) as FrameLayout
        llsplash = findViewById<View>(R.id.ll_splash) as ImageView
        prefManager = PrefManager(this)
        // The shared link is only read on a fresh launch; a recreated activity skips this and
        // leaves youtubeLink null.
        if (savedInstanceState == null) {
            if (Intent.ACTION_SEND == intent.action && intent.type != null) {
                if ("text/plain" == intent.type) {
                    val str = intent.getStringExtra(Intent.EXTRA_TEXT)
                    if (str != null && (str.contains("://youtu.be/") || str.contains("youtube.com/watch?v="))) {
                        youtubeLink = str
                    }
                }
            }
        }
        requestPermission()
    }

    private fun requestPermission() {
        // Below API 23 storage access is granted at install time, so there is nothing to ask and
        // navigation starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION)
        else
            navigateToNextScreen()
    }

    private fun navigateToNextScreen() {
        val slide_left = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_out_left)
        val slide_right = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_out_right)
        val fadein = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_inmain)
        if (flleft != null) {
            flleft!!.startAnimation(slide_left)
        }
        if (flright != null) {
            flright!!.startAnimation(slide_right)
        }
        // Only the left slide drives navigation; its start fades in the splash image and its end
        // hides both panels and schedules the screen change.
        slide_left.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                if (llsplash != null) {
                    llsplash!!.startAnimation(fadein)
                }
                if (llsplash != null) {
                    llsplash!!.visibility = View.VISIBLE
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                if (flright != null) {
                    flright!!.visibility = View.GONE
                }
                if (flleft != null) {
                    flleft!!.visibility = View.GONE
                }
                // Runs on the main thread's looper 500 ms after the panels are hidden.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        try {
                            // A first launch always goes to the welcome screen, and any shared
                            // link is then dropped; otherwise a link opens VideoDetail with the
                            // text as the "id" extra, and no link opens MainActivity.
                            if (youtubeLink != null) {
                                if (prefManager!!.isFirstTimeLaunch) {
                                    startActivity(Intent(applicationContext, WelComeActivity::class.java))
                                } else  startActivity(
                                    Intent(
                                        applicationContext,
                                        VideoDetail::class.java
                                    ).putExtra("id",youtubeLink.toString()))

                            } else {
                                if (prefManager!!.isFirstTimeLaunch) {
                                    startActivity(Intent(applicationContext, WelComeActivity::class.java))
                                } else  startActivity(Intent(applicationContext, MainActivity::class.java))

                            }
                            // Must follow startActivity to apply to that transition, and finish
                            // removes the splash so Back does not return to it.
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }, 500)// time in ms

            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    /**
     * Only one permission is requested, so index 0 of permissions and grantResults is the storage
     * result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        if (requestCode == REQUEST_PERMISSION) {

            // An empty result array arrives when the permission request is interrupted, and it is
            // handled as a denial.
            // When storage is denied for good (do-not-ask-again, or a platform that never grants
            // it), asking again is refused at once, so the app goes on without it as well.
            if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || !shouldShowRequestPermissionRationale(permissions[0]))) {
                navigateToNextScreen()
            } else {
                // This dialog cannot be dismissed, and Ok asks again.
                AlertDialog.Builder(this)
                    .setTitle("Storage Permission Needed")
                    .setMessage("This app needs the Storage permission, please accept to use Download functionality")
                    .setPositiveButton("Ok") { dialog, id ->
                        requestPermission()
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }

    }


}
