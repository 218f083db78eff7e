/*
 * Application subclass that runs once per process and publishes itself as a global Context through
 * the companion's instance. It then sets up OneSignal push logging and a handler for tapped
 * notifications. The handler logs an optional custom key and any button id, then brings the splash
 * activity to the front.
 */
package com.galvitra.naatandbayanstatus.Util

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galvitra.naatandbayanstatus.SplaceActivity
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

class AppController : Application()  {

    override fun onCreate() {
        super.onCreate()
        // Set first so AppController.instance is ready for any later code; reading it before
        // onCreate has run throws UninitializedPropertyAccessException.
        instance = this
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.DEBUG, OneSignal.LOG_LEVEL.WARN);

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(ExampleNotificationOpenedHandler())
                .autoPromptLocation(true)
                .init()
    }

    /**
     * Inner so it can call getApplicationContext and startActivity on the enclosing Application.
     */
    private inner class ExampleNotificationOpenedHandler : OneSignal.NotificationOpenedHandler {
        // This fires when a notification is opened by tapping on it.
        override fun notificationOpened(result: OSNotificationOpenResult) {
            val actionType = result.action.type
            val data = result.notification.payload.additionalData
            val customKey: String?

            if (data != null) {
                customKey = data.optString("customkey", null)
                if (customKey != null)
                    Log.i("OneSignalExample", "customkey set with value: $customKey")
            }

            if (actionType === OSNotificationAction.ActionType.ActionTaken)
                Log.i("OneSignalExample", "Button pressed with id: ${result.action.actionID}")
            // Opens the splash screen, bringing it to the front if it is already running.
            val intent = Intent(getApplicationContext(), SplaceActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // Needed because startActivity runs from an Application context, not an Activity;
            // without this flag Android refuses to start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    companion object {

        lateinit var instance: Context
            private set
    }

}
