/*
 * Covers the settings screen: plan, expiry and version display, a PIN change that needs the
 * current PIN, and logging out. settings() logs in through the main screen and waits until the PIN
 * "1818" is stored and the device is registered on the stub server before opening settings from
 * the main screen's button. Each test therefore starts from the same stored PIN and an active
 * device.
 */
package com.sylato.tv

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val user = "adultos@sylato.tv"

    @Before
    fun setUp() = freshDevice()

    /** Settings as the main screen's button opens it, once the main screen has the PIN. */
    private fun settings(): SettingsActivity {
        val main = mainScreen(user, "adultos123")
        idleUntil("PIN stored") { prefs("preferenciasUser").getString("isPin", null) == "1818" }
        idleUntil("device registered") { StubServer.devices[user]?.get(DEVICE_ID) == true }
        main.view<View>(R.id.imageSettings).performClick()
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Finds the open dialog holding the code field, types the PIN and fires IME_ACTION_DONE, the
     * action that submits it.
     */
    private fun enterPin(pin: String) =
        dialogWith(R.id.idEnterCode).findViewById<EditText>(R.id.idEnterCode).apply { setText(pin) }.onEditorAction(EditorInfo.IME_ACTION_DONE)

    @Test
    fun showsPlanExpiryAndVersion() {
        val settings = settings()
        idleUntil("plan") { settings.view<TextView>(R.id.plan).text.toString() == "premium18" }
        idleUntil("expiry") { settings.view<TextView>(R.id.fechaVencimiento).text.toString() == "2099-12-31" }
        // Not waited for, unlike plan and expiry: the version text is expected as soon as the
        // screen is set up.
        assertEquals("VERSION 1.0", settings.view<TextView>(R.id.textInputVersion).text.toString())
    }

    /**
     * Two dialogs in order: the current PIN first, and only when it is accepted the dialog with
     * the new-PIN field and its button.
     */
    private fun changePin(settings: SettingsActivity, current: String, new: String) {
        settings.view<View>(R.id.cambiapin).performClick()
        enterPin(current)
        val change = dialogWith(R.id.btncambiopin)
        change.findViewById<EditText>(R.id.idEnterCode2).setText(new)
        change.findViewById<View>(R.id.btncambiopin).performClick()
    }

    @Test
    fun changesThePinOnlyAfterTheCurrentOne() {
        val settings = settings()
        settings.view<View>(R.id.cambiapin).performClick()
        // A wrong PIN stops at the first dialog with the incorrect-PIN toast, and no change dialog
        // follows.
        enterPin("0000")
        assertEquals("El Pin es Incorrecto!!!.", ShadowToast.getTextOfLatestToast())

        changePin(settings, "1818", "5678")
        idleUntil("new PIN stored") { prefs("preferenciasUser").getString("isPin", null) == "5678" }
        assertEquals("5678", StubServer.accounts[user]!!.pin)
        // single fails unless exactly one setpin request arrived, and that one must have come over
        // https.
        assertTrue(StubServer.hits.single { it.path == "/setpin.php" }.secure)

        idleUntil("plan") { settings.view<TextView>(R.id.plan).text.toString() == "premium18" }
        // With the account gone the stub answers setpin with an error map, so the app must show
        // its refusal and keep 5678 stored.
        StubServer.accounts.remove(user)   // the server refuses the next change
        changePin(settings, "5678", "9999")
        idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "No se pudo cambiar el pin." }
        assertEquals("5678", prefs("preferenciasUser").getString("isPin", null))
    }

    @Test
    fun logOutFreesTheDeviceAndOpensLogin() {
        val settings = settings()
        settings.view<View>(R.id.salir).performClick()
        dialogWith(R.id.btnsalir).findViewById<View>(R.id.btnsalir).performClick()
        // Confirming the log-out dialog must start Login, store isLogged "0", mark this device off
        // on the server and bring the account's in-use count down to 0.
        assertEquals(Login::class.java.name, started(settings).component!!.className)
        assertEquals("0", prefs("preferenciasLogin").getString("isLogged", null))
        idleUntil("device off") { StubServer.devices[user]?.get(DEVICE_ID) == false }
        idleUntil("slot freed") { StubServer.accounts[user]!!.en_uso == 0 }
    }
}
