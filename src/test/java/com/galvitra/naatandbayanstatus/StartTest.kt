/*
 * Checks how the splash screen routes the app. The splash asks for write storage. After a denied
 * or empty answer it shows a rationale dialog that cannot be cancelled. Otherwise it opens the
 * welcome screen on first launch, the video list after that, or the video detail for a shared
 * YouTube link. Each test launches the splash through Host and reads the intent it starts next.
 * The first-launch flag lives in PrefManager, so a test that clears it changes what a later splash
 * in that same test opens.
 */
package com.galvitra.naatandbayanstatus

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import android.view.View
import com.galvitra.naatandbayanstatus.Util.AppController
import com.galvitra.naatandbayanstatus.Util.PrefManager
import com.onesignal.NotificationOpenedReceiver
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Defaults to the launcher intent from the manifest, so the splash starts as the home screen
     * would start it. The share test passes its own SEND intent instead.
     */
    private fun splash(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): SplaceActivity =
            Host.launch(intent)

    /**
     * Grants storage, then runs the main looper until the splash starts something, and returns
     * that intent.
     */
    private fun grantedNextScreen(splash: SplaceActivity): Intent {
        Host.answerStorage(splash, PackageManager.PERMISSION_GRANTED)
        return Host.nextScreen(splash)
    }

    @Test
    fun startAsksForStorageThenOpensWelcomeOnFirstLaunch() {
        val splash = splash()
        // The application object built for the run must be the one that AppController exposes as
        // instance.
        assertSame(app, AppController.instance)
        assertTrue(splash.findViewById<View>(R.id.fl_left).isShown)
        assertArrayEquals(storage, shadowOf(splash).lastRequestedPermission.requestedPermissions)

        assertEquals(WelComeActivity::class.java.name, grantedNextScreen(splash).component!!.className)
        // After the grant, the right-hand frame is hidden, the splash layout is shown, and the
        // splash finishes so it leaves the back stack.
        assertEquals(View.GONE, splash.findViewById<View>(R.id.fl_right).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.ll_splash).visibility)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun deniedOrEmptyAnswerShowsDialogWhoseOkAsksAgain() {
        // Setting the rationale flag is the only difference from
        // deniedForGoodGoesOnWithoutStorage. Without it, the same denial opens the welcome screen
        // instead of the dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage[0], true)
        // An empty results array comes with an empty names array from answerStorage. It must lead
        // to the same dialog as a plain denial.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            val splash = splash()
            Host.answerStorage(splash, *answer)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(Host.texts(dialog.window!!.decorView).contains("Storage Permission Needed"))
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // OK asks again: the next started activity is a fresh permission request, and the
            // splash stays open.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Host.nextScreen(splash).action)
            assertFalse(splash.isFinishing)
        }
    }

    @Test
    fun deniedForGoodGoesOnWithoutStorage() {
        val splash = splash()
        // No rationale flag is set here, so the denial counts as final and the app goes on to the
        // welcome screen.
        Host.answerStorage(splash, PackageManager.PERMISSION_DENIED)
        assertEquals(WelComeActivity::class.java.name, Host.nextScreen(splash).component!!.className)
    }

    @Test
    fun welcomeRecordsFirstLaunchSoLaterLaunchesOpenTheList() {
        // The activity is launched with an explicit intent, so no splash or permission step takes
        // part.
        val welcome: WelComeActivity = Host.launch(Intent(app, WelComeActivity::class.java))
        welcome.findViewById<View>(R.id.btn_get_started).performClick()
        assertFalse(PrefManager(app).isFirstTimeLaunch)
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)

        // A new splash now reads the cleared flag and opens MainActivity instead of the welcome
        // screen.
        assertEquals(MainActivity::class.java.name, grantedNextScreen(splash()).component!!.className)
    }

    @Test
    fun sharedYoutubeLinkOpensVideoDetailAndOtherTextTheList() {
        // Clearing the flag makes the non-YouTube text fall through to the video list rather than
        // the welcome screen.
        PrefManager(app).setFirstTimeLaunch(false)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.packageName)
        // Looks up which activity declares the text/plain SEND filter instead of naming it, so the
        // test follows the manifest.
        val receiver = app.packageManager.resolveActivity(send, 0)!!.activityInfo.name
        // Covers a youtu.be link inside other words and a watch?v= link. Each must reach
        // VideoDetail unchanged as the id extra.
        for (text in listOf("Listen https://youtu.be/nbstatus002", "https://www.youtube.com/watch?v=nbstatus003")) {
            val splash = splash(Intent(send).setClassName(app, receiver).putExtra(Intent.EXTRA_TEXT, text))
            val opened = grantedNextScreen(splash)
            assertEquals(VideoDetail::class.java.name, opened.component!!.className)
            assertEquals(text, opened.getStringExtra("id"))
        }
        // Text without a YouTube link routes to the list.
        val other = splash(Intent(send).setClassName(app, receiver).putExtra(Intent.EXTRA_TEXT, "https://example.com/naat"))
        assertEquals(MainActivity::class.java.name, grantedNextScreen(other).component!!.className)
    }

    @Test
    fun openedNotificationLogsItsDataAndBringsSplashToFront() {
        // The receiver reads custom as a JSON string, not as a nested object. The string holds a
        // random id and an object with customkey.
        val custom = JSONObject().put("i", UUID.randomUUID().toString()).put("a", JSONObject().put("customkey", "naat-7"))
        val data = JSONObject().put("alert", "A new naat").put("custom", custom.toString())
        NotificationOpenedReceiver().onReceive(app, Intent().putExtra("onesignalData", data.toString()).putExtra("androidNotificationId", 7))
        // The receiver works asynchronously. Each poll drains started activities until one is the
        // splash with both reorder-to-front and new-task set; generateSequence stops at the first
        // null.
        Host.waitFor("the opened splash") {
            generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == SplaceActivity::class.java.name &&
                    it.flags and (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK) ==
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK }
        }
        // The opened handler logs the customkey value under this tag.
        assertTrue(ShadowLog.getLogsForTag("OneSignalExample").any { it.msg == "customkey set with value: naat-7" })
    }
}
