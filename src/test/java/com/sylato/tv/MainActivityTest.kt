/*
 * Checks how MainActivity reacts to the server's record of the logged-in account. It shows the
 * expiry date and stores the PIN, and it returns to Login when the device is switched off or the
 * user is blocked. It also frees the device and the slot when a periodic check finds the account
 * expired. loggedInMain builds the activity only after registration, and change runs in between,
 * so the server state it sets is what the activity finds when it starts.
 */
package com.sylato.tv

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val user = "premium@sylato.tv"

    @Before
    fun setUp() = freshDevice()

    /** MainActivity as Login opens it, once the server has registered the device; [change] then alters the server. */
    private fun loggedInMain(change: () -> Unit = {}): MainActivity {
        val intent = logIn(user, "premium123")
        // Without this wait, registration could land after change and overwrite it.
        idleUntil("device registered") { StubServer.devices[user]?.get(DEVICE_ID) == true }
        change()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsExpiryAndStoresThePin() {
        val main = loggedInMain()
        // The expected label ends with a trailing space.
        idleUntil("expiry label") { main.view<TextView>(R.id.fecha_vencimiento).text.toString() == "Tu cuenta expira: 2099-12-31 " }
        idleUntil("PIN stored") { prefs("preferenciasUser").getString("isPin", null) == "1111" }
        assertTrue(StubServer.hits.single { it.path == "/getpin.php" }.secure)
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun deviceNoLongerOnSendsBackToLogin() {
        // Marking this device false on the server sends the activity back to Login and clears the
        // session.
        val main = loggedInMain { StubServer.devices[user]!![DEVICE_ID] = false }
        assertEquals(Login::class.java.name, started(main).component!!.className)
        assertEquals("0", prefs("preferenciasLogin").getString("isLogged", null))
    }

    @Test
    fun userRejectedByTheServerShowsTheBugDialog() {
        val main = loggedInMain { StubServer.accounts[user] = StubServer.accounts[user]!!.copy(bloqueado = true) }
        dialogWith(R.id.btnsaliruser).findViewById<android.view.View>(R.id.btnsaliruser).performClick()
        assertEquals(Login::class.java.name, started(main).component!!.className)
        assertEquals("0", prefs("preferenciasLogin").getString("isLogged", null))
    }

    @Test
    fun expiryFoundByThePeriodicCheckFreesTheDevice() {
        val main = loggedInMain()
        StubServer.accounts[user] = StubServer.accounts[user]!!.copy(vence = "2020-01-01")
        // The account expires after the screen has opened, so only the periodic check can notice
        // it; advancing one second of looper time lets that check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        dialogWith(R.id.booton_cerrar)
        idleUntil("device freed") { StubServer.devices[user]?.get(DEVICE_ID) == false }
        // Expiry both switches the device entry to false and lowers en_uso from 1 to 0.
        idleUntil("slot freed") { StubServer.accounts[user]!!.en_uso == 0 }
        assertEquals("0", prefs("preferenciasLogin").getString("isLogged", null))
    }
}
