/*
 * Covers the login outcomes against the stub server. A valid account stores the session and the
 * plan but no password, sends credentials over a secure request and takes one device slot. Empty
 * fields mark the inputs. A wrong password, an expired account and a full account each stop at
 * their own dialog or toast and never set isLogged to "1".
 */
package com.sylato.tv

import android.os.Looper
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() = freshDevice()

    @Test
    fun validAccountReachesMainWithTheSessionStored() {
        val main = logIn("premium@sylato.tv", "premium123")
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("1", prefs("preferenciasLogin").getString("isLogged", null))
        assertEquals("premium", prefs("preferenciasUser").getString("Plan", null))
        assertEquals(null, prefs("preferenciasLogin").getString("Password", null))
        // single also asserts that the auth endpoint was hit exactly once.
        assertTrue(StubServer.hits.single { it.path == "/auth_usuario.php" }.secure)
        // Registration finishes after MainActivity's intent is returned, so the test waits for it
        // before counting en_uso.
        idleUntil("device registered") { StubServer.devices["premium@sylato.tv"]?.get(DEVICE_ID) == true }
        assertEquals(1, StubServer.accounts["premium@sylato.tv"]!!.en_uso)
    }

    @Test
    fun emptyFieldsAreMarked() {
        val login = openLogin()
        submit(login, "", "")
        assertEquals("Datos vacíos en correo.", login.view<EditText>(R.id.usuario).error)
        // After a press, the button ignores presses for 5 seconds, so the clock is advanced before
        // the second submit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))  // the button is off for 5 s
        submit(login, "premium@sylato.tv", "")
        assertEquals("Datos vacíos en contraseña.", login.view<EditText>(R.id.pass).error)
    }

    @Test
    fun wrongPasswordShowsTheErrorDialog() {
        submit(openLogin(), "premium@sylato.tv", "otra")
        dialogWith(R.id.btn_user_incorrecto)
        // A wrong password never writes isLogged at all, while an expired or full account writes
        // "0".
        assertEquals(null, prefs("preferenciasLogin").getString("isLogged", null))
    }

    @Test
    fun expiredAccountIsNotLoggedIn() {
        submit(openLogin(), "vencido@sylato.tv", "vencido123")
        idleUntil("the toast") { ShadowToast.getTextOfLatestToast() == "! Suscripcion Expirada ¡" }
        assertEquals("0", prefs("preferenciasLogin").getString("isLogged", null))
    }

    @Test
    fun noFreeDeviceSlotShowsTheLimitDialog() {
        submit(openLogin(), "lleno@sylato.tv", "lleno123")
        dialogWith(R.id.btn_maximo_user)
        assertEquals("0", prefs("preferenciasLogin").getString("isLogged", null))
        // en_uso stays at 1, so the refused login took no slot.
        assertEquals(1, StubServer.accounts["lleno@sylato.tv"]!!.en_uso)
    }
}
