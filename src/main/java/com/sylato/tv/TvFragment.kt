/*
 * Loads the user's channel categories in two network steps and shows them in a RecyclerView.
 * onCreateView inflates a TV or phone layout using the same "device_type" preference and then
 * starts PlandeusuarioTask. That task sends the stored "Email" to a subscription endpoint on a
 * background thread. onPostExecute maps the returned JSON object to a list name. For a known name,
 * loadListFromUrl fetches a JSON array with Volley, parses it into Category objects with Gson and
 * installs a new TVAdapter. subscriptionType holds the outcome shared between these steps.
 */
package com.sylato.tv

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TvFragment : Fragment() {

    /**
     * Set only in the Volley success callback, so reading it before a list has loaded throws
     * because it is lateinit.
     */
    lateinit var categoryList: List<Category>
    lateinit var recyclerView: RecyclerView
    /**
     * Empty until the subscription reply is handled, then one of "demo", "list", "list+18",
     * "unknown" or "error".
     */
    var subscriptionType: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = if (isTvDevice()) {
            inflater.inflate(R.layout.item_tv, container, false)
        } else {
            inflater.inflate(R.layout.item_tv_phone, container, false)
        }
        recyclerView = view.findViewById(R.id.TVRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Started only after recyclerView is assigned, because the Volley callback it eventually
        // triggers sets that view's adapter.
        PlandeusuarioTask().execute()
        return view
    }

    private fun isTvDevice(): Boolean {
        val sharedPreferences = requireContext().getSharedPreferences(
            "user_preferences",
            Context.MODE_PRIVATE
        )
        val deviceType = sharedPreferences.getString("device_type", "phone") ?: "phone"
        return deviceType == "tv"
    }

    private fun loadListFromUrl(url: String) {
        val request = JsonArrayRequest(
            Request.Method.GET, url, null,
            { response ->
                val jsonString = response.toString()
                categoryList = parseJson(jsonString)
                recyclerView.adapter = TVAdapter(categoryList)
            },
            { error -> error.printStackTrace() }
        )
        // If the fragment has no context, the method returns before queuing anything and no list
        // appears. Each call builds its own request queue.
        Volley.newRequestQueue(context ?: return).add(request)
    }

    private fun parseJson(jsonString: String): List<Category> {
        return try {
            // Builds a JSONArray first, so malformed text raises JSONException and the method
            // returns an empty list instead of categories.
            val jsonArray = JSONArray(jsonString)
            Gson().fromJson(
                jsonArray.toString(),
                object : TypeToken<List<Category>>() {}.type
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            emptyList()
        }
    }

    inner class PlandeusuarioTask : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String {
            // Returns "" when the fragment is detached. onPostExecute then fails to parse "" as an
            // object and sets "error".
            val datosUsuario = context?.getSharedPreferences(
                "preferenciasUser",
                Context.MODE_PRIVATE
            ) ?: return ""
            // A missing email becomes "", which is still sent as an empty query value.
            val userEmail = datosUsuario.getString("Email", "") ?: ""
            var response = ""
            var connection: HttpURLConnection? = null
            try {
                val apiUrl =
                    URL("https://conexion.example/suscripcion.php?us=" + URLEncoder.encode(userEmail, "UTF-8"))
                connection = apiUrl.openConnection() as HttpURLConnection
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                // Lines are joined without separators, so lines "{\"a\":" and "1}" become
                // "{\"a\":1}".
                do {
                    val line = reader.readLine() ?: break
                    response += line
                } while (true)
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
                val jsonElement = JSONObject(result)

                // Map the account type reported by the server to the list name
                if (jsonElement.has("usuario_demo")) {
                    subscriptionType = "demo"
                } else if (jsonElement.has("usuario_premium")) {
                    subscriptionType = "list"
                } else if (jsonElement.has("usuario_premium18")) {
                    subscriptionType = "list+18"
                } else {
                    subscriptionType = "unknown"
                }

                // Only the three known types fetch a list. For "unknown" the RecyclerView is left
                // without an adapter.
                if (subscriptionType == "demo" || subscriptionType == "list" || subscriptionType == "list+18") {
                    // The type string is used directly as the file name, for example "demo" gives
                    // demo.json.
                    val listUrl = "https://lista.example/$subscriptionType.json"
                    loadListFromUrl(listUrl)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                subscriptionType = "error"
            }
        }
    }
}
