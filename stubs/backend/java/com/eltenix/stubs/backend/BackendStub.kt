// STAND-IN for the Eltenix analytics backend (statgw.eltenix.com), for tests and local runs only.
// A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 and a free port that serves
// the six endpoints BackendRepository posts to, for the apps of stubs/backend/settings.json.
// Point the SDK at it with setProxyUrl(stub.url) (API.TEST_PROXY_URL).
package com.eltenix.stubs.backend

import com.github.luben.zstd.ZstdInputStream
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class BackendStub(settings: File = File("stubs/backend/settings.json")) {

    /** One received report: the decoded id headers and the decoded JSON body. */
    class Report(val appId: String, val headers: Map<String, String>, val json: JSONObject)

    /** The request as the SDK sent it: app key, decoded id headers and the unpacked JSON body. */
    private class Request(val app: JSONObject, val appId: String, val headers: Map<String, String>, val body: String) {
        val deviceId get() = headers["DeviceId"] ?: ""
    }

    private val apps = JSONObject(settings.readText()).getJSONObject("apps")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val nextId = AtomicLong(System.currentTimeMillis() / 1000)
    private val devices = ConcurrentHashMap<String, Pair<Long, Long>>() // device or "user/id" -> backend id, created
    private val groups = ConcurrentHashMap<String, String>() // "device/experiment" -> group

    /** Every report received, oldest first. */
    val reports: MutableList<Report> = CopyOnWriteArrayList()

    /** The address to give setProxyUrl, such as http://127.0.0.1:40123. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/v2/analytics/config") { it.app.getJSONObject("config") }
        route("/v2/analytics/identification") { identification(it) }
        route("/v2/analytics/report") { report(it) }
        route("/v2/verify/payment") { verify(it.body) }
        route("/v2/remoteconfig/get") { remoteConfig(it) }
        route("/v2/remoteconfig/offer") { offer(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(path: String, answer: (Request) -> JSONObject) = server.createContext(path) { ex ->
        try {
            val appId = query(ex)["appId"] ?: ""
            // An unknown app key is refused, as the real backend does.
            val app = apps.optJSONObject(appId) ?: return@createContext ex.sendResponseHeaders(403, -1)
            val out = try {
                val bytes = ex.requestBody.readBytes()
                val body = if (ex.requestHeaders.getFirst("Content-type") == "application/zstd") {
                    ZstdInputStream(bytes.inputStream()).use { it.readBytes() }
                } else bytes
                answer(Request(app, appId, headers(ex), String(body, Charsets.UTF_8))).toString().toByteArray()
            } catch (e: Exception) {
                // A body that does not unpack or parse is refused.
                return@createContext ex.sendResponseHeaders(400, -1)
            }
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.write(out)
        } finally {
            ex.close()
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    /** The id headers ContentBuilder sets; the text ids are base64 when X-Id-Encoding says so. */
    private fun headers(ex: HttpExchange): Map<String, String> {
        val base64 = ex.requestHeaders.getFirst("X-Id-Encoding") == "base64"
        val textIds = listOf("DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId", "PlatformKey")
        return (textIds + listOf("EltenixId", "CrossPlatformEltenixId", "EltenixIdTimestamp")).mapNotNull { key ->
            ex.requestHeaders.getFirst(key)?.let { v ->
                key to if (base64 && key in textIds) String(Base64.getDecoder().decode(v), Charsets.UTF_8) else v
            }
        }.toMap()
    }

    private fun report(request: Request): JSONObject {
        val report = Report(request.appId, request.headers, JSONObject(request.body))
        reports.add(report)
        println("[backend stand-in] report for ${request.appId} ${request.headers}\n${report.json.toString(2)}")
        return JSONObject()
    }

    /** A stable backend id per device (and per user id, across devices), and what its reports tell. */
    private fun identification(request: Request): JSONObject {
        val isNew = !devices.containsKey(request.deviceId)
        val (id, created) = backendId(request.deviceId)
        val packages = reports.filter { it.appId == request.appId && it.headers["DeviceId"] == request.deviceId }
            .flatMap { it.json.optJSONArray("packages").objects() }
        val events = packages.flatMap { it.optJSONArray("events").objects() }
        val payments = events.filter { it.optString("code") == "rp" }
        val subscriptions = events.filter { it.optString("code") == "sbs" }
        val userData = JSONObject()
            .put("created", created).put("newUser", isNew)
            .put("firstVersion", packages.firstOrNull()?.opt("appVersion"))
            .put("pCount", payments.size).put("pSum", payments.sumOf { it.optDouble("price", 0.0) })
            .put("sbsCount", subscriptions.size).put("sbsSum", subscriptions.sumOf { it.optDouble("price", 0.0) })
        return JSONObject().put("eltenixId", id).put("eltenixIdTimestamp", created).put("userData", userData)
            .put("crossPlatformEltenixId", request.headers["UserId"]?.let { backendId("user/$it").first } ?: id)
    }

    private fun backendId(key: String) =
        devices.computeIfAbsent(key) { nextId.incrementAndGet() to System.currentTimeMillis() }

    /** 0: the signature of the receipt text verifies with the key; 1: it does not; 2: unreadable. */
    private fun verify(body: String): JSONObject = try {
        val json = JSONObject(body)
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(json.getString("key"))))
        val valid = Signature.getInstance("SHA1withRSA").run {
            initVerify(key)
            update(json.getString("receipt").toByteArray(Charsets.UTF_8))
            verify(Base64.getMimeDecoder().decode(json.getString("sig")))
        }
        JSONObject().put("status", if (valid) 0 else 1)
            .put("verificationResult", if (valid) json.getString("receipt") else "signature does not match")
    } catch (e: Exception) {
        JSONObject().put("status", 2).put("verificationResult", e.toString())
    }

    /** The app's remote config from the settings, with the device's backend ids and user data. */
    private fun remoteConfig(request: Request): JSONObject {
        val answer = JSONObject(request.app.getJSONObject("remoteConfig").toString())
        identification(request).let { ids -> ids.keys().forEach { answer.put(it, ids.get(it)) } }
        return answer
    }

    /** Puts the device into a group of the first sent experiment that still runs; the group stays. */
    private fun offer(request: Request): JSONObject {
        val sent = JSONObject(request.body).optJSONArray("suitableExperiments")
        val experiments = request.app.getJSONObject("remoteConfig").optJSONArray("experiments").objects()
        val now = System.currentTimeMillis()
        val involved = JSONArray()
        (0 until (sent?.length() ?: 0)).map { sent!!.getLong(it) }.firstNotNullOfOrNull { id ->
            experiments.firstOrNull { it.getLong("id") == id && it.optLong("completionDate") > now }
        }?.let { experiment ->
            // The groups are the ones the experiment's parameters give values for.
            val names = experiment.optJSONArray("parameters").objects().flatMap { it.getJSONObject("values").keys().asSequence() }.distinct()
            val group = groups.computeIfAbsent("${request.deviceId}/${experiment.getLong("id")}") { names.random() }
            involved.put(JSONObject().put("id", experiment.getLong("id")).put("group", group))
        }
        return JSONObject().put("involvedExperiments", involved)
    }

    private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
}

/** Runs the stand-in alone (optional argument: the settings file): prints its address and serves until stopped. */
fun main(args: Array<String>) {
    val stub = if (args.isEmpty()) BackendStub() else BackendStub(File(args[0]))
    println("[backend stand-in] listening on ${stub.url}")
}
