/*
 * Checks that choosing TV or phone on the launcher screen stores that choice as device_type in
 * user_preferences, then opens Login when logged out or MainActivity once preferenciasLogin holds
 * isLogged "1".
 */
package com.sylato.tv

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectionActivityTest {

    /**
     * Starts the launcher activity from the real launch intent, clicks the given view and returns
     * the intent it started; if nothing was started this is null, and the caller's component!!
     * fails.
     */
    private fun choose(viewId: Int): Intent {
        // The manifest's launcher activity, resolved as Android does.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SelectionActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(SelectionActivity::class.java, launch).setup().get()
        activity.findViewById<android.view.View>(viewId).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun tvOpensLoginWhenLoggedOutAndPhoneOpensMainWhenLoggedIn() {
        assertEquals(Login::class.java.name, choose(R.id.ll_tv).component!!.className)
        assertEquals("tv", prefs("user_preferences").getString("device_type", null))

        // commit writes synchronously, so the flag is stored before the next screen starts.
        prefs("preferenciasLogin").edit().putString("isLogged", "1").commit()
        assertEquals(MainActivity::class.java.name, choose(R.id.ll_phone).component!!.className)
        assertEquals("phone", prefs("user_preferences").getString("device_type", null))
    }
}
