/*
 * Settings screen that checks the device at startup and wires the logout, PIN-change and back
 * buttons. It also fills in the plan, expiry and version text views. Two AsyncTasks send the
 * stored email to plan and expiry endpoints and write each reply into the TextView passed to their
 * constructor; a reply without a known plan key logs the user out. Changing the PIN takes two
 * dialogs: the current PIN is compared with the stored "isPin", then the new PIN goes to the
 * server and is saved locally only on success. Logout notifies two endpoints without waiting for
 * replies, clears preferences and restarts at Login.
 */
package com.sylato.tv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    private var cerrarSesion: TextView? = null
    private var BtnCamPin: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)


        SkProtect.init(this)
        SkProtect.CharlieProtect()

        // Close the app on devices with packet capture tools or an active VPN
        if (PackageActive(this)) {
            Toast.makeText(this, "Acceso restringido para dispositivos con herramientas de captura de paquetes", Toast.LENGTH_LONG).show()
            finish()
            // System.exit stops the process at once, so the rest of onCreate never runs on such
            // devices.
            System.exit(0)
        }

        if (isVpnActive(this) ) {
                Toast.makeText(this, "Acceso restringido para dispositivos con herramientas de captura de paquetes", Toast.LENGTH_LONG).show()
                finish()
                System.exit(0)
            }

        cerrarSesion = findViewById<TextView>(R.id.salir)
        cerrarSesion?.setOnClickListener {
            cerrarSesionExitosa()
        }
        BtnCamPin = findViewById<TextView>(R.id.cambiapin)
        BtnCamPin?.setOnClickListener {
            VerificaPin()
        }

        val backButton = findViewById<ImageView>(R.id.volverAjustes)
        backButton.setOnClickListener {
            onBackPressed()
        }

        val fechaVencimientoView = findViewById<TextView>(R.id.fechaVencimiento)
        // execute() uses AsyncTask's default serial executor, so the expiry request finishes
        // before the plan request starts.
        val fetchVencimientoTask = FetchVencimientoTask(fechaVencimientoView)
        fetchVencimientoTask.execute()
        val PlandeusuarioTask = PlandeusuarioTask(findViewById(R.id.plan))
        PlandeusuarioTask.execute()

        // The version is read from the installed package info, not from a constant.
        val versionString = packageManager.getPackageInfo(packageName, 0).versionName
        val mostrandoLaVersion = findViewById<TextView>(R.id.textInputVersion)
        mostrandoLaVersion.text =  "VERSION $versionString"
    }

    private fun logoutAndRedirectToLogin() {
        val editorLogin = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit()
        editorLogin.putString("isLogged", "0")
        // commit writes synchronously, so Login sees isLogged = "0" as soon as it starts.
        editorLogin.commit()

        val preferences = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
        // Clearing the user file also drops Email and isPin, so any later request built from them
        // would send empty values.
        preferences.edit().clear().apply()
        val editor2 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
        editor2.edit().remove("preferenciasUser").apply()

        val loginActivity = Intent(applicationContext, Login::class.java)
        startActivity(loginActivity)
        overridePendingTransition(R.anim.faid_1, R.anim.faid_2)
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return to the logged-in screens.
        finishAffinity()
    }

    private fun VerificaPin() {
        val preferences = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
        // With no stored PIN this is "", and an empty entry then matches and opens the change
        // dialog.
        val Pin = preferences.getString("isPin", "") ?: ""

        val mBuilder = AlertDialog.Builder(this@SettingsActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_pin, null)

        mBuilder.setView(mView)
        val dialog = mBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val txtPin = mView.findViewById<EditText>(R.id.idEnterCode)
        // Only the IME Done action checks the PIN. Other actions return false and get default
        // handling. A wrong PIN closes the dialog, so the user must open it again.
        txtPin.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val inputPin = txtPin.text.toString()
                if (inputPin == Pin) {
                    dialog.dismiss()
                    AbrimosSetPin()
                } else {
                    Toast.makeText(this, "El Pin es Incorrecto!!!.", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
                true
            } else {
                false
            }
        }
        dialog.show()
        dialog.setCancelable(true)
    }

    private fun AbrimosSetPin() {
        val mBuilder = AlertDialog.Builder(this@SettingsActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_pin_cambiar, null)
        mBuilder.setView(mView)
        val dialog = mBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mView.findViewById<Button>(R.id.btncambiopin).setOnClickListener {
            // This holds the field's Editable, not a copy. Its text is read via toString when the
            // URL is built and again in the success callback.
            val nuevoPin = mView.findViewById<EditText>(R.id.idEnterCode2).text

            dialog.dismiss()

            val preferences = this.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
            val correo = preferences.getString("Email", "") ?: ""
            val urldb = "https://api.tvapp.example/setpin.php?usuario=" + URLEncoder.encode(correo, "UTF-8") +
                "&pin=" + URLEncoder.encode(nuevoPin.toString(), "UTF-8")
            // The local isPin is overwritten only when the server reply has no "error" key. This
            // keeps the stored PIN unchanged after any failure.
            cambiaPinDB(urldb) {
                val editor = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).edit()
                editor.putString("isPin", nuevoPin.toString())
                editor.commit()
                Toast.makeText(this, "Su pin se ha modificado su nuevo pin es: $nuevoPin", Toast.LENGTH_SHORT).show()
            }
        }
        dialog.show()
        dialog.setCancelable(true)
    }

    /**
     * Any JSON object without an "error" key counts as success. A network error, an HTTP error or
     * a non-JSON body goes to the error listener and shows the failure toast. Each call creates a
     * new RequestQueue.
     */
    private fun cambiaPinDB(url: String, pinCambiado: () -> Unit) {
        val pinNoCambiado = { Toast.makeText(this, "No se pudo cambiar el pin.", Toast.LENGTH_SHORT).show() }
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null,
            { response -> if (response.has("error")) pinNoCambiado() else pinCambiado() }, { pinNoCambiado() })

        val requestQueue: RequestQueue = Volley.newRequestQueue(this)
        requestQueue.add(jsonObjectRequest)
    }

    private fun cerrarSesionExitosa() {

        val mBuilder = AlertDialog.Builder(this@SettingsActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_cerrar_sesion, null)

        mBuilder.setView(mView)
        val dialog = mBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mView.findViewById<Button>(R.id.btnsalir).setOnClickListener {
            dialog.dismiss()
            val preferences = this.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)

            // The email is encoded once and reused in both logout URLs.
            val correo = URLEncoder.encode(preferences.getString("Email", "") ?: "", "UTF-8")
            val smenos = "http://api.tvapp.example/menos1dispo.php?usuario=$correo"
            actuMenos1Dispo(smenos)

            val android = preferences.getString("AndroidID", "")
            if (android != null) {
                // Only this branch encodes the stored ID. The else branch sends a fixed android
                // value.
                val soff = "http://api.tvapp.example/offdispo.php?usuario=$correo&android=" + URLEncoder.encode(android, "UTF-8")
                actoffDispo(soff)
            }else {
                val soff = "http://api.tvapp.example/offdispo.php?usuario=$correo&android=Y?"
                actoffDispo(soff)
            }


            // Both requests are queued with URLs already built, so clearing the preferences below
            // does not change what they send.
            val editor = getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit()
            editor.putString("isLogged", "0")
            editor.commit()

            preferences.edit().clear().apply()

            val editor2 = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
            // This runs after clear() on the same file. It removes a key literally named
            // "preferenciasUser", not the file itself.
            editor2.edit().remove("preferenciasUser").apply()

            val loginActivity = Intent(applicationContext, Login::class.java)
            startActivity(loginActivity)
            overridePendingTransition(R.anim.faid_1, R.anim.faid_2)
            finishAffinity()

        }

        mView.findViewById<Button>(R.id.btnCancelar).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Fire-and-forget: both listeners are empty, so the result is ignored and logout proceeds
     * either way.
     */
    private fun actuMenos1Dispo(url: String) {
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null,
            { }, { })

        val requestQueue: RequestQueue = Volley.newRequestQueue(this)
        requestQueue.add(jsonObjectRequest)
    }

    private fun actoffDispo(url: String) {
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null,
            { }, { })

        val requestQueue: RequestQueue = Volley.newRequestQueue(this)
        requestQueue.add(jsonObjectRequest)
    }

    /**
     * Shows the value of the first key present, checked in the order usuario_demo,
     * usuario_premium, usuario_premium18. A network failure leaves the result empty, which fails
     * JSON parsing and shows the no-internet text without logging out. Only a valid JSON reply
     * without any of these keys triggers logoutAndRedirectToLogin.
     */
    private inner class PlandeusuarioTask(private val textView: TextView) : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String {
            // getSharedPreferences is called on the background thread. The email comes from the
            // same file that logout clears.
            val correo = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).getString("Email", "") ?: ""
            var response = ""
            var connection: HttpURLConnection? = null
            try {
                val url = URL("http://api.tvapp.example/tipousuario.php?us=" + URLEncoder.encode(correo, "UTF-8"))
                connection = url.openConnection() as HttpURLConnection
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response += line
                }
                reader.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            return response
        }

        override fun onPostExecute(result: String) {
            try {
                val jsonObject = JSONObject(result)
                when {
                    jsonObject.has("usuario_demo") -> {
                        val tipo = jsonObject.getString("usuario_demo")
                        textView.text = tipo
                    }
                    jsonObject.has("usuario_premium") -> {
                        val tipo = jsonObject.getString("usuario_premium")
                        textView.text = tipo
                    }
                    jsonObject.has("usuario_premium18") -> {
                        val tipo = jsonObject.getString("usuario_premium18")
                        textView.text = tipo
                    }
                    else -> {
                        textView.text = "Usuario desconocido"
                        // This logout clears preferences and finishes the activity while this
                        // callback is still running.
                        logoutAndRedirectToLogin()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                textView.text = "Error sin internet."
            }
        }
    }

    /**
     * Shows the expiry date when the reply has "fecha_vencimiento", and otherwise the server's
     * "mensaje" text. For example, {"mensaje":"x"} shows x. An empty or non-JSON reply ends in the
     * no-internet text.
     */
    private inner class FetchVencimientoTask(private val textView: TextView) : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String {
            val correo = getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE).getString("Email", "") ?: ""
            var response = ""
            var connection: HttpURLConnection? = null
            try {
                val url = URL("http://api.tvapp.example/muestravencimiento.php?us=" + URLEncoder.encode(correo, "UTF-8"))
                connection = url.openConnection() as HttpURLConnection
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response += line
                }
                reader.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            return response
        }

        override fun onPostExecute(result: String) {
            try {
                val jsonObject = JSONObject(result)
                when {
                    jsonObject.has("fecha_vencimiento") -> {
                        val fechaVencimiento = jsonObject.getString("fecha_vencimiento")
                        textView.text = fechaVencimiento
                    }
                    jsonObject.has("mensaje") -> {
                        val mensaje = jsonObject.getString("mensaje")
                        textView.text = mensaje
                    }
                    else -> {
                        textView.text = "Error en la respuesta"
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                textView.text = "Error sin internet."
            }
        }
    }
}
