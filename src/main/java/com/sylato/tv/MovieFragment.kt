/*
 * Shows the categories in the movie list, but only to users whose subscription qualifies.
 * onCreateView chooses a layout from "device_type", sets up a vertical RecyclerView and starts
 * PlandeusuarioTask. That task reads the saved email and fetches the subscription status on a
 * worker thread. Back on the main thread, it looks for any of three keys in the JSON it received;
 * a match sets subscriptionType to "movies" and triggers a Volley GET of the list. The response is
 * parsed by Gson into Category objects and shown through a new MovieAdapter. Otherwise
 * subscriptionType becomes "unknown" or "error" and nothing loads.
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

class MovieFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    /**
     * This is assigned only in the Volley success listener.
     */
    private lateinit var categoryList: List<Category>
    /**
     * It stays empty until onPostExecute sets it to "movies", "unknown" or "error".
     */
    var subscriptionType: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the appropriate layout based on the device type
        val layoutId = if (isTvDevice()) R.layout.item_movie else R.layout.item_movie_phone
        // Both layouts need a view with the id MovieRecyclerView, because it is looked up right
        // below.
        val view = inflater.inflate(layoutId, container, false)

        recyclerView = view.findViewById(R.id.MovieRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Start the task to fetch subscription type
        PlandeusuarioTask().execute()

        return view
    }

    private fun isTvDevice(): Boolean {
        val sharedPreferences = requireContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        val deviceType = sharedPreferences.getString("device_type", "phone")
        return deviceType == "tv" // Return true if it's a TV device
    }

    /**
     * A new request queue is created on each call. If the fragment has no context, the function
     * returns without sending anything. On error the failure is only logged, and the list keeps
     * whatever adapter it had, if any.
     */
    private fun loadListFromUrl(url: String) {
        val jsonArrayRequest = JsonArrayRequest(
            Request.Method.GET, url, null,
            Response.Listener { response ->
                // Handle the response and parse it
                val jsonString = response.toString()
                categoryList = parseJson(jsonString)
                // A new adapter is attached on each successful load rather than calling setData.
                recyclerView.adapter = MovieAdapter(categoryList)
            },
            Response.ErrorListener { error ->
                // Handle error
                error.printStackTrace()
            }
        )

        // Add the request to the Volley request queue
        Volley.newRequestQueue(context ?: return).add(jsonArrayRequest)
    }

    /**
     * The JSONArray step checks that the text is a JSON array. If it is not, the resulting
     * JSONException yields an empty list.
     */
    private fun parseJson(jsonString: String): List<Category> {
        return try {
            val jsonArray = JSONArray(jsonString)
            val gson = Gson()
            // The anonymous TypeToken subclass keeps the generic type List<Category> at runtime,
            // which Gson needs to build typed elements.
            val type = object : TypeToken<List<Category>>() {}.type
            gson.fromJson(jsonArray.toString(), type)
        } catch (e: JSONException) {
            e.printStackTrace()
            emptyList() // Return an empty list in case of an error
        }
    }

    // Class for fetching user subscription details
    inner class PlandeusuarioTask : AsyncTask<Void, Void, String>() {
        /**
         * This runs off the main thread. If the fragment has no context it returns "", and a
         * missing email is sent as an empty, URL-encoded parameter.
         */
        override fun doInBackground(vararg params: Void?): String {
            val sharedPref = context?.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE) ?: return ""
            val userEmail = sharedPref.getString("Email", "") ?: ""
            var status = ""
            var connection: HttpURLConnection? = null

            try {
                val url = URL("https://subscriptions.example/suscripcion.php?us=" + URLEncoder.encode(userEmail, "UTF-8"))
                connection = url.openConnection() as HttpURLConnection
                val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String? = ""

                // Lines are joined with no separator. If an exception occurs partway through, the
                // text read so far is still returned.
                while (bufferedReader.readLine().also { line = it } != null) {
                    status += line
                }

                bufferedReader.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The finally block releases the connection whether the read succeeded or failed.
                connection?.disconnect()
            }

            return status
        }

        /**
         * This runs on the main thread. An empty or non-JSON result throws JSONException, which
         * marks the type as "error".
         */
        override fun onPostExecute(result: String) {
            try {
                val jsonObject = JSONObject(result)

                // Determine the subscription type from the response
                subscriptionType = when {
                    jsonObject.has("usuario_demo") -> "movies"
                    jsonObject.has("usuario_premium") -> "movies"
                    jsonObject.has("usuario_premium18") -> "movies"
                    else -> "unknown"
                }

                // Load the movie list if the subscription is valid
                if (subscriptionType == "movies") {
                    // The file name comes from subscriptionType, which at this point can only be
                    // "movies".
                    val movieUrl = "https://lists.example/$subscriptionType.json"
                    loadListFromUrl(movieUrl)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                subscriptionType = "error"
            }
        }
    }
}
