/*
 * Shows a list of series categories in a RecyclerView, choosing a TV or phone layout from the
 * device type stored in preferences. Creating the view starts a background task that sends the
 * stored email to a subscription endpoint. Back on the main thread, any of three known user keys
 * in the reply sets subscriptionType to "series". Only then is the list JSON fetched with Volley,
 * parsed with Gson into Category objects and given to a SerieAdapter. Failures are only logged, so
 * the list stays without an adapter.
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
import com.android.volley.Response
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

class SerieFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Set only in the Volley success callback; it is never read before that point.
     */
    private lateinit var categoryList: List<Category>
    /**
     * Ends as "series", "unknown" or "error", depending on the subscription reply; it stays ""
     * until onPostExecute runs.
     */
    var subscriptionType: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = if (isTvDevice()) {
            inflater.inflate(R.layout.item_serie, container, false)
        } else {
            inflater.inflate(R.layout.item_serie_phone, container, false)
        }

        recyclerView = view.findViewById(R.id.channelRecyclerView3)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // The adapter is attached asynchronously, after two network round trips, so the view is
        // returned with an empty list.
        PlandeusuarioTask().execute()

        return view
    }

    private fun isTvDevice(): Boolean {
        // The device type lives in a different preferences file ("user_preferences") from the one
        // holding the user email ("preferenciasUser").
        val sharedPreferences = requireContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        val deviceType = sharedPreferences.getString("device_type", "phone")
        return deviceType == "tv"
    }

    inner class PlandeusuarioTask : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String {
            // If the fragment is detached, context is null and the task returns "". JSONObject("")
            // then throws in onPostExecute, which sets subscriptionType to "error".
            val sharedPreferences = context?.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE) ?: return ""
            val email = sharedPreferences.getString("Email", "") ?: ""
            var response = ""
            var connection: HttpURLConnection? = null

            try {
                val url = URL("http://api.tvapp.example/suscripcion.php?us=" + URLEncoder.encode(email, "UTF-8"))
                connection = url.openConnection() as HttpURLConnection
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    // readLine strips line breaks, so a multi-line reply is joined without
                    // separators. That does not matter for JSON parsing.
                    response += line
                }

                reader.close()
            } catch (e: Exception) {
                // On any network failure the response stays empty or partial, and the JSON parse
                // later decides the outcome.
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            return response
        }

        override fun onPostExecute(result: String) {
            try {
                val jsonObject = JSONObject(result)

                // All three keys lead to the same value, so their order does not matter. A reply
                // with none of them gives "unknown" and loads nothing.
                subscriptionType = when {
                    jsonObject.has("usuario_demo") -> "series"
                    jsonObject.has("usuario_premium") -> "series"
                    jsonObject.has("usuario_premium18") -> "series"
                    else -> "unknown"
                }

                if (subscriptionType == "series") {
                    val listUrl = "https://lists.tvapp.example/$subscriptionType.json"
                    loadListFromUrl(listUrl)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                subscriptionType = "error"
            }
        }
    }

    private fun loadListFromUrl(url: String) {
        val jsonArrayRequest = JsonArrayRequest(
            Request.Method.GET, url, null,
            Response.Listener { response ->
                val jsonString = response.toString()
                // The parsed JSONArray is turned back into a string so that parseJson can hand it
                // to Gson.
                categoryList = parseJson(jsonString)
                recyclerView.adapter = SerieAdapter(categoryList)
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
            })

        // If the fragment has lost its context, the function returns before the request is queued,
        // and nothing is shown.
        val queue = Volley.newRequestQueue(context ?: return)
        queue.add(jsonArrayRequest)
    }

    private fun parseJson(jsonString: String): List<Category> {
        return try {
            // Parses the text with org.json first, so malformed input throws JSONException and
            // yields an empty list instead of reaching Gson.
            val jsonArray = JSONArray(jsonString)
            val gson = Gson()
            // The anonymous TypeToken subclass keeps the generic List<Category> type at runtime
            // for Gson.
            val categoryType = object : TypeToken<List<Category>>() {}.type
            gson.fromJson(jsonArray.toString(), categoryType)
        } catch (e: JSONException) {
            e.printStackTrace()
            emptyList()
        }
    }
}
