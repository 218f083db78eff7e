/*
 * Shows the welcome screen. Its get-started button clears the first-launch flag in PrefManager,
 * opens the video list and finishes this activity, so pressing Back from the list does not bring
 * the welcome screen back.
 */
package com.galvitra.naatandbayanstatus

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

import com.galvitra.naatandbayanstatus.Util.PrefManager

class WelComeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wel_come)
        findViewById<Button>(R.id.btn_get_started).setOnClickListener {
            // Later launches go from the splash straight to the video list.
            PrefManager(this).setFirstTimeLaunch(false)
            startActivity(Intent(applicationContext, MainActivity::class.java))
            finish()
        }
    }
}
