// Stands in for the app's account-and-list server (api.example, lists.example and the other names in
// stubs/hosts), which can't be had here. It answers on 127.0.0.1, ports 80 and 443, inside the JVM that
// runs the app under Robolectric; -Djdk.net.hosts.file=stubs/hosts points the app's host names at it.
// Accounts come from stubs/accounts.json, the lists from stubs/lists/, the media from stubs/media/.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

data class Account(
    val usuario: String, val password: String, val nombre: String, val plan: String, val vence: String,
    val limite: Int, var en_uso: Int, var pin: String, val bloqueado: Boolean = false
)

/** A request as the server received it: path, query, headers and whether it came over https. */
data class Hit(val path: String, val query: String, val headers: Map<String, String>, val secure: Boolean)

object StubServer {
    private val dir = File("stubs")
    private val gson = Gson()
    private var started = false

    // The key and IV with which the app's player decrypts the lists' addresses (PlayerActivity).
    private val KEY = ByteArray(16)
    private val IV = byteArrayOf(49, 97, 119, 54, 102, 57, 35, 71, 53, 97, 55, 72, 57, 48, 97, 61)

    val accounts = ConcurrentHashMap<String, Account>()
    /** Registered devices: user -> android id -> whether the device is on. */
    val devices = ConcurrentHashMap<String, MutableMap<String, Boolean>>()
    val hits = CopyOnWriteArrayList<Hit>()

    /** Starts the server once per JVM; each call sets the accounts and devices back to the data files. */
    @Synchronized
    fun start() {
        val list: List<Account> = gson.fromJson(File(dir, "accounts.json").readText(), object : TypeToken<List<Account>>() {}.type)
        accounts.clear()
        list.forEach { accounts[it.usuario] = it }
        devices.clear()
        hits.clear()
        if (started) return
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        for (server in listOf(http, https)) {
            server.createContext("/") { exchange -> handle(exchange) }
            server.executor = Executors.newCachedThreadPool()
            server.start()
        }
        started = true
    }

    // The default SSLContext's provider (Robolectric's Conscrypt), with the key that tools/android-res.sh made.
    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(File(System.getProperty("stubs.tls", "target/tls"), "server.p12")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery ?: ""
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            hits.add(Hit(path, query, exchange.requestHeaders.entries.associate { it.key to it.value.joinToString(",") }, exchange is HttpsExchange))
            val params = parse(query) + parse(body)
            val name = path.substringAfterLast('/')
            when {
                path.startsWith("/media/") -> media(exchange, name)
                name.endsWith(".json") -> list(exchange, name)
                else -> answer(exchange, endpoint(name, params) ?: return reply(exchange, 404, "No encontrado", "text/plain"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, e.toString(), "text/plain")
        } finally {
            exchange.close()
        }
    }

    private fun parse(form: String): Map<String, String> = form.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun answer(exchange: HttpExchange, value: Any) =
        if (value is String) reply(exchange, 200, value, "text/plain")
        else reply(exchange, 200, gson.toJson(value), "application/json")

    private fun endpoint(name: String, p: Map<String, String>): Any? {
        val user = p["us"] ?: p["usuario"] ?: p["email"] ?: ""
        val account = accounts[user]
        return when (name) {
            "auth_usuario.php" ->
                if (account == null || account.password != p["password"] || account.bloqueado) mapOf("error" to "Usuario o contraseña incorrectos")
                else mapOf("usu_usuario" to account.usuario, "usu_nombres" to account.nombre, "usu_tipo" to account.plan, "usu_vencimiento" to account.vence)
            "fecha.php" -> if (account != null && !LocalDate.parse(account.vence).isBefore(LocalDate.now())) "1" else "0"
            "dispo.php" -> if (account == null) "0" else maxOf(0, account.limite - account.en_uso).toString()
            "mas1dispo.php" -> account?.let { synchronized(it) { it.en_uso++ }; mapOf("en_uso" to it.en_uso) } ?: unknown()
            "menos1dispo.php" -> account?.let { synchronized(it) { it.en_uso = maxOf(0, it.en_uso - 1) }; mapOf("en_uso" to it.en_uso) } ?: unknown()
            "register_id.php" -> account?.let { setDevice(user, p["android_id"] ?: "", true) } ?: unknown()
            "offdispo.php" -> account?.let { setDevice(user, p["android"] ?: "", false) } ?: unknown()
            "desinfo.php" -> when (devices[user]?.get(p["android_id"] ?: "")) { true -> "1"; false -> "0"; null -> "No existe" }
            "getpin.php" -> account?.pin ?: "No existe"
            "setpin.php" -> account?.let { it.pin = p["pin"] ?: ""; mapOf("pin" to it.pin) } ?: unknown()
            "compruebauser.php" -> if (account == null || account.bloqueado) mapOf("error" to "Usuario no válido") else mapOf("usuario" to user)
            "muestravencimiento.php" -> account?.let { mapOf("fecha_vencimiento" to it.vence) } ?: mapOf("mensaje" to "Usuario no encontrado")
            "suscripcion.php", "tipousuario.php" -> account?.let { mapOf("usuario_" + it.plan to it.plan) } ?: unknown()
            else -> null
        }
    }

    private fun unknown() = mapOf("error" to "Usuario no encontrado")

    private fun setDevice(user: String, androidId: String, on: Boolean): Map<String, Any> {
        devices.getOrPut(user) { ConcurrentHashMap() }[androidId] = on
        return mapOf("android_id" to androidId, "activo" to on)
    }

    // A list from stubs/lists/, each item's uri and drm_license_url in the encrypted form the player reads.
    private fun list(exchange: HttpExchange, name: String) {
        val file = File(dir, "lists/$name")
        if (!file.isFile) return reply(exchange, 404, "[]", "application/json")
        val categories = JsonParser.parseString(file.readText()).asJsonArray
        categories.forEach { encryptItems(it.asJsonObject.getAsJsonArray("lista")) }
        reply(exchange, 200, categories.toString(), "application/json")
    }

    private fun encryptItems(items: JsonArray?) {
        items?.map { it.asJsonObject }?.forEach { item: JsonObject ->
            for (field in listOf("uri", "drm_license_url")) {
                val plain = item.get(field)?.asString ?: continue
                if (plain.isNotEmpty()) item.addProperty(field, encrypt(plain))
            }
            encryptItems(item.getAsJsonArray("temporada"))
        }
    }

    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY, "AES"), IvParameterSpec(IV))
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    private fun media(exchange: HttpExchange, name: String) {
        val file = File(dir, "media/$name")
        if (!file.isFile) return reply(exchange, 404, "", "text/plain")
        val type = when (file.extension) {
            "mpd" -> "application/dash+xml"; "m3u8" -> "application/vnd.apple.mpegurl"; "png" -> "image/png"
            else -> "application/octet-stream"
        }
        reply(exchange, 200, file.readBytes(), type)
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String, type: String) =
        reply(exchange, status, body.toByteArray(Charsets.UTF_8), "$type; charset=utf-8")

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
