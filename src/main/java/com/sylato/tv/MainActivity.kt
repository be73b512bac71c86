/*
 * Main screen of the TV app. On create it runs protection checks and ends the process if
 * PackageActive or isVpnActive returns true. It then starts several background checks of the
 * stored user against a remote server and builds a three-tab pager. The user's identity comes from
 * the "Email" and "AndroidID" keys in the "preferenciasUser" preferences, and login state from the
 * "isLogged" string in "preferenciasLogin". Each check reads the server reply off the main thread
 * and handles the result on the UI thread. There, a negative answer clears both preference files
 * and leads the user to Login.
 */
package com.sylato.tv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.tabs.TabLayout

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the two toolbar image views and the errorDialogShown flag, which verificarUsuario and
 * logoutAndRedirectToLogin both read and write.
 */
class MainActivity : AppCompatActivity() {

    private var menu_settings: ImageView? = null
    private var search_button: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        SkProtect.init(this)
        SkProtect.CharlieProtect()

        // finish() alone would let onCreate go on with the rest of the setup below, so
        // System.exit(0) ends the process right after the Toast is queued.
        if (PackageActive(this)) {
            Toast.makeText(
                this,
                "Acceso restringido para dispositivos con herramientas de captura de paquetes",
                Toast.LENGTH_LONG
            ).show()
            finish()
            System.exit(0)
        }

        if (isVpnActive(this)) {
            Toast.makeText(
                this,
                "Acceso restringido para dispositivos con herramientas de captura de paquetes",
                Toast.LENGTH_LONG
            ).show()
            finish()
            System.exit(0)
        }

        // VerificaFechaAuto only schedules its first check 1000 ms later, while verificarUsuario
        // and CompruebaDispositivo send their requests at once. The replies can arrive in any
        // order, and more than one of them can end the session.
        VerificaFechaAuto()
        verificarUsuario()
        CompruebaDispositivo()
        menu_settings = findViewById(R.id.imageSettings)

        menu_settings?.setOnClickListener { BotonSettings() }
        search_button = findViewById(R.id.searchButton2)

        search_button?.setOnClickListener { showSearchFragment() }

        val tabLayout: TabLayout = findViewById(R.id.tab_layout)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        // ViewPagerAdapter defines three pages, and setupWithViewPager makes one tab per page,
        // labelled from getPageTitle.
        viewPager.adapter = ViewPagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)

        getpin()
        // An AsyncTask instance can run only once, so a new one is built on each onCreate; it
        // fills the fecha_vencimiento text view when the reply arrives.
        FetchVencimientoTask(findViewById(R.id.fecha_vencimiento)).execute()
    }

    private fun CompruebaDispositivo() {

        val sharedPreferences = getSharedPreferences("preferenciasUser", MODE_PRIVATE)
        // Missing keys fall back to empty strings, so the request is still sent, with empty query
        // values.
        val miUser = sharedPreferences.getString("Email", "") ?: ""
        val Id = sharedPreferences.getString("AndroidID", "") ?: ""

        // The network read runs on a plain Thread because Android rejects network I/O on the main
        // thread; only the result handling goes back through runOnUiThread.
        Thread {
            val resultadoDevice = ArrayList<String>()
            try {
                val url = URL("http://api.example/desinfo.php?us=$miUser&android_id=$Id")
                val conn =
                    url.openConnection() as HttpURLConnection  // Conexión HTTP o HTTPS
                // The 3000 ms limit covers only opening the connection, not reading the body.
                conn.connectTimeout = 3000  // Limite de tiempo de espera de conexión
                val status = BufferedReader(InputStreamReader(conn.inputStream))
                var line: String?
                while ((status.readLine().also { line = it }) != null) {
                    resultadoDevice.add(line!!)
                }
                status.close()
            } catch (ignored: Exception) {
            }

            runOnUiThread {
                try {
                    // If the first line is "1", the session is kept. "0", "No existe" or any other
                    // text calls cerrarSesionExitosa. If the request failed, the list is empty, so
                    // resultadoDevice[0] throws, the catch only prints it, and the user stays
                    // logged in.
                    when (resultadoDevice[0]) {
                        "1" -> {

                        }

                        "0", "No existe" -> {
                            cerrarSesionExitosa()
                        }

                        else -> cerrarSesionExitosa()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Logs the user out without a dialog: it marks "isLogged" as "0", empties the user
     * preferences, then opens Login and closes every activity of the task.
     */
    private fun cerrarSesionExitosa() {
        val sharedPreferencesLogin = getSharedPreferences("preferenciasLogin", MODE_PRIVATE)
        val logueado = sharedPreferencesLogin.edit()

        logueado.putString("isLogged", "0")
        // commit() writes synchronously, so the logged-out flag is stored before Login starts and
        // reads it.
        logueado.commit()

        val sharedPreferencesUser = getSharedPreferences("preferenciasUser", MODE_PRIVATE)
        val userPreferencesEditor = sharedPreferencesUser.edit()

        userPreferencesEditor.clear()
        userPreferencesEditor.apply()

        getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().remove("preferenciasUser")
            .apply()

        val intent = Intent(applicationContext, Login::class.java)
        startActivity(intent)
        overridePendingTransition(
            R.anim.faid_1,
            R.anim.faid_2
        )  // Esto empleara un efecto de desvanecimiento
        // Unlike finish(), this also finishes the activities below this one in the task, so Back
        // cannot return to a logged-in screen.
        finishAffinity()  // Esto cierra todas las ventanas en una sola vez
    }

    /**
     * Stores the first line of the server reply as "isPin" in the user preferences. On a failed
     * request the list is empty, the index throws inside the try, and any earlier value stays as
     * it was.
     */
    private fun getpin() {

        val sharedPreferences = getSharedPreferences("preferenciasUser", MODE_PRIVATE)
        val miUser = sharedPreferences.getString("Email", "") ?: ""

        Thread {
            val resultadoPin = ArrayList<String>()
            try {
                val url = URL("https://api.example/getpin.php?us=$miUser")
                val conn =
                    url.openConnection() as HttpURLConnection  // Conexión HTTP o HTTPS
                conn.connectTimeout = 3000  // Limite de tiempo de espera de conexión
                val status = BufferedReader(InputStreamReader(conn.inputStream))
                var line: String?
                while ((status.readLine().also { line = it }) != null) {
                    resultadoPin.add(line!!)
                }
                status.close()
            } catch (ignored: Exception) {
            }

            runOnUiThread {
                try {
                    val isPin = resultadoPin[0]
                    getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit().apply {
                        putString("isPin", isPin)
                        commit()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    private fun VerificaFechaAuto() {
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread when called from onCreate, so compruebaFecha is started from the UI thread.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                compruebaFecha()
                // The runnable posts itself again through the same handler, so the check runs 1 s
                // after onCreate and then every 60 s while the looper runs.
                handler.postDelayed(this, 60000)  // Ejecutar cada 60 segundos
            }
        }, 1000)
    }

    /**
     * Volley delivers the response callback on the main thread. A JSON reply that has an "error"
     * key triggers a logout; any other JSON resets the flag so a later error can show the dialog
     * again. A reply that is not JSON throws and is only printed.
     */
    private fun verificarUsuario() {
        val sharedPreferences = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
        val miUser = sharedPreferences.getString("Email", "") ?: ""
        val url = "http://api.example/compruebauser.php?usuario=$miUser"

        // A new request queue is created on every call rather than shared.
        val queue = Volley.newRequestQueue(this)
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            { response ->
                try {
                    val jsonResponse = JSONObject(response)
                    if (jsonResponse.has("error")) {
                        logoutAndRedirectToLogin()
                        errorDialogShown = true
                    } else {
                        errorDialogShown = false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            { error ->
                error.printStackTrace()
            })
        queue.add(stringRequest)
    }

    /**
     * Set true once the logout dialog is shown, so repeated error replies do not stack dialogs;
     * cleared again only by verificarUsuario on a reply without "error".
     */
    private var errorDialogShown = false

    /**
     * Does the same preference clearing as cerrarSesionExitosa, but first shows a blocking dialog;
     * Login opens only when its button is pressed, and then only this activity is finished.
     */
    private fun logoutAndRedirectToLogin() {
        if (!errorDialogShown) {
            errorDialogShown = true

            val sharedPreferencesLogin = getSharedPreferences("preferenciasLogin", MODE_PRIVATE)
            val logueado = sharedPreferencesLogin.edit()

            logueado.putString("isLogged", "0")
            logueado.commit()

            val sharedPreferencesUser = getSharedPreferences("preferenciasUser", MODE_PRIVATE)
            val userPreferencesEditor = sharedPreferencesUser.edit()

            userPreferencesEditor.clear()
            userPreferencesEditor.apply()

            getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().remove("preferenciasUser")
                .apply()

            val builder = AlertDialog.Builder(this)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_usuario_bug, null)
            builder.setView(dialogView)

            val dialog = builder.create()
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialogView.findViewById<Button>(R.id.btnsaliruser).setOnClickListener {
                dialog.dismiss()
                val intent = Intent(applicationContext, Login::class.java)
                startActivity(intent)
                overridePendingTransition(
                    R.anim.faid_1,
                    R.anim.faid_2
                )  // Esto empleara un efecto de desvanecimiento
                finish()  // Finalizar la actividad actual
            }
            dialog.show()
            // Calling setCancelable after show() still takes effect, so Back and outside touches
            // are ignored and the button is the only way out.
            dialog.setCancelable(false) // Evitar que se cierre el diálogo tocando fuera de él
        }
    }

    /**
     * Opens the settings screen without finishing this one, so Back returns here.
     */
    private fun BotonSettings() {
        val intent = Intent(applicationContext, SettingsActivity::class.java)
        startActivity(intent)
        overridePendingTransition(
            R.anim.faid_1,
            R.anim.faid_2
        ) // Esto empleará un efecto de desvanecimiento
    }

    private fun showSearchFragment() {
        val searchFragment = SearchFragment()
        // Each tap creates a new SearchFragment and shows it as a dialog under the tag
        // "SearchFragment".
        searchFragment.show(supportFragmentManager, "SearchFragment")
    }

    /**
     * Sends a GET to the given URL and ignores both the reply and any error.
     */
    private fun actuMenos1Dispo(url: String) {
        val stringRequest = JsonObjectRequest(
            Request.Method.GET, url, null,
            { response -> },
            { error -> }
        )
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    private fun compruebaFecha() {
        val sharedPreferences = getSharedPreferences("preferenciasUser", MODE_PRIVATE)
        val miUser = sharedPreferences.getString("Email", "") ?: ""

        val resultadoDatos = ArrayList<String>()

        // The coroutine runs on the IO dispatcher in a new scope that is not tied to the
        // activity's lifecycle; only the result handling moves to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("http://api.example/fecha.php?us=$miUser")
                val conn =
                    url.openConnection() as HttpURLConnection  // Conexión HTTP o HTTPS
                conn.connectTimeout = 3000  // Limite de tiempo de espera de conexión

                val status = BufferedReader(InputStreamReader(conn.inputStream))
                var line: String?
                while ((status.readLine().also { line = it }) != null) {
                    resultadoDatos.add(line!!)
                }
                status.close()

                withContext(Dispatchers.Main) {
                    // Only the first line counts. For example, a reply of "1" does nothing, while
                    // "0" or an empty reply gives 0 and leads on to the login check. A non-numeric
                    // line makes toInt throw, and the outer catch only prints it.
                    val userStatus = resultadoDatos.getOrNull(0)?.toInt() ?: 0
                    if (userStatus == 0) {
                        val logueado = getSharedPreferences("preferenciasLogin", MODE_PRIVATE)
                        val isLogged =
                            logueado.getString("isLogged", "0")?.toInt() ?: 0  // Verificar si está logueado

                        // The dialog is shown only to a user who is still logged in.
                        // mostrarMensajeFechaExpirada repeats this check itself.
                        if (isLogged == 1) {
                            mostrarMensajeFechaExpirada()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the expired-account dialog, notifies the server through two GET requests, and then
     * logs out locally. Because it sets "isLogged" to "0", later runs of the 60-second check find
     * the user logged out and show nothing more until the next login.
     */
    internal fun mostrarMensajeFechaExpirada() {
        val sharedPreferences = getSharedPreferences("preferenciasLogin", MODE_PRIVATE)
        val isLogged = sharedPreferences.getString("isLogged", "0")?.toInt() ?: 0  // Verificar si está logueado

        if (isLogged == 1) {
            // Mostrar el diálogo personalizado
            val dialogBuilder = AlertDialog.Builder(this)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.activity_expiro_user, null)
            dialogBuilder.setView(dialogView)

            val alertDialog = dialogBuilder.create()
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialogView.findViewById<TextView>(R.id.booton_cerrar).setOnClickListener {
                alertDialog.dismiss()
                val intent = Intent(applicationContext, Login::class.java)
                startActivity(intent)
                finish()
            }

            alertDialog.show()
            alertDialog.setCancelable(false) // Evitar que se cierre el diálogo tocando fuera de él

            // The email and AndroidID must be read here, before the user preferences are cleared
            // below, because both notification URLs are built from them.
            val sharedPreferencesUser = getSharedPreferences("preferenciasUser", MODE_PRIVATE)

            val miUser = sharedPreferencesUser.getString("Email", "") ?: ""
            val urlD = "http://api.example/menos1dispo.php?usuario=$miUser"
            actuMenos1Dispo(urlD)

            val Id = sharedPreferencesUser.getString("AndroidID", "")
            // The fallback after the elvis operator is used only when getString returns null; a
            // missing key yields the "" default instead.
            val urlOff = "http://api.example/offdispo.php?usuario=$miUser&android=" + (Id ?: "Y?")
            actoffDispo(urlOff)

            val editor = sharedPreferences.edit()
            editor.putString("isLogged", "0")
            // apply() writes in the background, unlike the commit() used in cerrarSesionExitosa.
            editor.apply()

            val sharedPreferencesUserX = getSharedPreferences("preferenciasUser", MODE_PRIVATE)
            val userPreferencesEditor = sharedPreferencesUserX.edit()

            userPreferencesEditor.clear()
            userPreferencesEditor.apply()
            getSharedPreferences("preferenciasUser", MODE_PRIVATE).edit().remove("preferenciasUser")
                .apply()
        }
    }

    private fun actoffDispo(url: String) {
        val stringRequest = JsonObjectRequest(
            Request.Method.GET, url, null,
            { response -> }, { error -> }
        )
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * Declared inner so doInBackground can read the activity's preferences; it keeps the target
     * TextView for onPostExecute.
     */
    private inner class FetchVencimientoTask(private val textView: TextView) :
        AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void?): String {
            val sharedPreferences = getSharedPreferences("preferenciasUser", MODE_PRIVATE)
            val miUser = sharedPreferences.getString("Email", "") ?: ""
            var response = ""
            var connection: HttpURLConnection? = null
            try {
                val url = URL("http://api.example/muestravencimiento.php?us=$miUser")
                connection = url.openConnection() as HttpURLConnection  // Conexión HTTP o HTTPS

                val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String?
                while ((bufferedReader.readLine().also { line = it }) != null) {
                    // Lines are joined with no separator, so a multi-line JSON reply is parsed as
                    // one string.
                    response += line
                }
                bufferedReader.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            // On any failure this returns "" or whatever was read before the error.
            return response
        }

        override fun onPostExecute(result: String) {
            try {
                // An empty or non-JSON result throws JSONException and shows "Error sin
                // internet.". For example, {"fecha_vencimiento":"D"} shows "Tu cuenta expira: D "
                // and {"mensaje":"M"} shows "M".
                val jsonObject = JSONObject(result)
                if (jsonObject.has("fecha_vencimiento")) {
                    val fechaVencimiento = jsonObject.getString("fecha_vencimiento")
                    textView.text = "Tu cuenta expira: $fechaVencimiento "
                } else if (jsonObject.has("mensaje")) {
                    val mensaje = jsonObject.getString("mensaje")
                    textView.text = mensaje
                } else {
                    textView.text = "Error en la respuesta"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                textView.text = "Error sin internet."
            }
        }
    }

    /**
     * FragmentStatePagerAdapter calls getItem to create a fresh fragment when a page is needed and
     * may destroy pages that are off screen while keeping their saved state.
     */
    inner class ViewPagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            // The positions accepted here must match getCount; any position other than 0 to 2
            // throws.
            return when (position) {
                0 -> TvFragment()
                1 -> MovieFragment()
                2 -> SerieFragment()
                else -> throw IllegalArgumentException("Invalid position: $position")
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> "canales"
                1 -> "peliculas"
                2 -> "series"
                else -> null
            }
        }

        override fun getCount(): Int {
            // Three pages, one for each case in getItem and getPageTitle.
            return 3
        }
    }
}
