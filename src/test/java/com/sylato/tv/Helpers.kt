package com.sylato.tv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

const val DEVICE_ID = "a1b2c3d4e5f60718"

val app: Context get() = RuntimeEnvironment.getApplication()

fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/** Runs the main looper until the condition holds, while the app's threads and the server work. */
fun idleUntil(what: String, condition: () -> Boolean) {
    repeat(750) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The server at its data files, and this device's id, as a new install sees them. */
fun freshDevice() {
    StubServer.start()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
}

/** The Login screen, reached from the app's start as a user reaches it. */
fun openLogin(deviceType: String = "phone"): Login {
    val selection = Robolectric.buildActivity(SelectionActivity::class.java).setup().get()
    selection.findViewById<View>(if (deviceType == "tv") R.id.ll_tv else R.id.ll_phone).performClick()
    return Robolectric.buildActivity(Login::class.java, shadowOf(selection).nextStartedActivity).setup().get()
}

fun submit(login: Login, user: String, password: String) {
    login.findViewById<EditText>(R.id.usuario).setText(user)
    login.findViewById<EditText>(R.id.pass).setText(password)
    login.findViewById<View>(R.id.button2).performClick()
}

/** Logs in through the app's start and Login, and returns the intent that opens MainActivity. */
fun logIn(user: String, password: String, deviceType: String = "phone"): Intent {
    val login = openLogin(deviceType)
    submit(login, user, password)
    return started(login)
}

/** The next activity that the screen started, once it has. */
fun started(activity: Activity): Intent {
    var next: Intent? = null
    idleUntil("an activity started by ${activity.javaClass.simpleName}") { next = shadowOf(activity).nextStartedActivity; next != null }
    return next!!
}

/** The dialog on screen once it holds the view. */
fun dialogWith(viewId: Int): Dialog {
    idleUntil("a dialog") { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(viewId) != null } == true }
    return ShadowDialog.getLatestDialog()
}

fun <T : View> Activity.view(id: Int): T = findViewById(id)


/** The row at the position once the list has loaded and laid it out. */
fun RecyclerView.row(position: Int): View {
    idleUntil("row $position") {
        if (findViewHolderForAdapterPosition(position) == null) scrollToPosition(position)
        findViewHolderForAdapterPosition(position) != null
    }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** MainActivity as Login opens it for the account. */
fun mainScreen(user: String, password: String, deviceType: String = "phone"): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, logIn(user, password, deviceType)).setup().get()

inline fun <reified T : Fragment> MainActivity.tab(): T =
    supportFragmentManager.fragments.filterIsInstance<T>().first()
