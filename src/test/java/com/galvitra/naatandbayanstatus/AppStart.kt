/*
 * Walks the app through five screens in a fixed order: splash, welcome, video list, video detail
 * and download formats. Each screen is launched from the intent that the screen before it started,
 * so the run fails with a timeout if a screen opens nothing. The show helper prints the visible
 * texts of a window and renders its decor view into a PNG file.
 */
package com.galvitra.naatandbayanstatus

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host here, Robolectric: not a test (`mvn test -Dtest=AppStart`). It starts
 * the launcher activity from the manifest against the stand-in YouTube server, answers the storage
 * permission as granted, follows each screen that the app opens, prints what each one shows and
 * saves a screenshot of it under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Reading Host.server creates the server lazily and points the app's API base URL and the
        // extractor at it. It must therefore run before any screen starts.
        println("Stand-in YouTube server at ${Host.server.url}")
        val app = RuntimeEnvironment.getApplication()
        val splash: Activity = Host.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        show("1-splash", splash)
        println("   asks for ${shadowOf(splash).lastRequestedPermission.requestedPermissions.joinToString()}; answered: granted")
        // The splash goes on to its next screen only after this grant. Without it, nextScreen
        // would wait until it times out.
        Host.answerStorage(splash, PackageManager.PERMISSION_GRANTED)
        val welcome: Activity = Host.launch(Host.nextScreen(splash))
        show("2-welcome", welcome)
        welcome.findViewById<View>(R.id.btn_get_started).performClick()

        val main: Activity = Host.launch(Host.nextScreen(welcome))
        val list = main.findViewById<RecyclerView>(R.id.rv_videoList)
        // The rows come from a network answer that arrives asynchronously, so the main looper must
        // run until children appear. Thumbnails load after the rows, so a second wait is needed.
        Host.waitFor("the video list") { list.isShown && list.childCount > 0 }
        Host.waitFor("the thumbnails") { list.getChildAt(0).findViewById<ImageView>(R.id.iv_youtube_image).drawable != null }
        show("3-video-list", main)

        // Taking position 0 from the view holder makes the click land on the first video, whatever
        // child order the layout has.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail: Activity = Host.launch(Host.nextScreen(main))
        show("4-video-detail", detail)
        detail.findViewById<View>(R.id.iv_download).performClick()
        val buttons = detail.findViewById<LinearLayout>(R.id.main_layout)
        Host.waitFor("the download buttons") { buttons.childCount > 0 }
        show("5-download-formats", detail)
        // Stops the server so that nothing keeps listening after the run.
        Host.server.stop()
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("== $name: ${activity.javaClass.simpleName}")
        Host.texts(root).forEach { println("   $it") }
        // The bitmap takes the size of the laid-out decor view. The NATIVE graphics mode on the
        // class lets draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        // mkdirs creates target/screens on the first call and does nothing when the folder already
        // exists.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
