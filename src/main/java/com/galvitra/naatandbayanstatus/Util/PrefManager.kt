/*
 * Wraps a private SharedPreferences file that holds one first-launch flag, which reads true until
 * setFirstTimeLaunch(false) is stored.
 */
package com.galvitra.naatandbayanstatus.Util

import android.content.Context
import android.content.SharedPreferences

class PrefManager(mContext: Context?) {

    // Shared preferences file name

    private val PREF_NAME = "intoduction"

    private val IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch"

    // shared pref mode
    var PRIVATE_MODE = Context.MODE_PRIVATE

    var mContext: Context? = mContext
    /**
     * If the context is null, pref and editor stay null: setFirstTimeLaunch then does nothing and
     * isFirstTimeLaunch throws NullPointerException.
     */
    var pref: SharedPreferences? = mContext?.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
    var editor: SharedPreferences.Editor? = pref?.edit()


    fun setFirstTimeLaunch(isFirstTime: Boolean) {
        editor?.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime)
        editor?.apply()
    }

    val isFirstTimeLaunch: Boolean
        get() = pref!!.getBoolean(IS_FIRST_TIME_LAUNCH, true)

    /**
     * An ordinary method despite its name, not a constructor; calling it re-points pref and editor
     * at the given context.
     */
    fun PrefManager(context: Context) {
        this.pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        editor = pref?.edit()
    }
}
