// A plain stand-in for the identity-verification server the library talks to: the client-credentials
// token endpoint, UI option and theme, consent, verification state, log collection, model list and
// model files, the OCR scan endpoints and the face liveness endpoints. It listens on 127.0.0.1 only,
// checks the bearer tokens it issued, and answers from the requests it gets: the ids it issued, the
// images it was sent and the fields of a QR code found in an uploaded image.
package com.solsato.stub.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.min

/**
 * The stand-in server. Construct, [start], point the library's host URL at [url] and the token
 * settings at [tokenUrl]; [stop] (or [close]) when done. Port 0 picks a free port.
 *
 * Every endpoint but the token endpoint wants `Authorization: Bearer <token it issued>` (401
 * otherwise). State lives in memory for the life of the instance.
 */
class StandInServer(
    port: Int = System.getProperty("standin.port")?.toIntOrNull() ?: 0
) : AutoCloseable {

    /** One request as it arrived: method, decoded path, raw query and the Authorization header. */
    data class LoggedRequest(val method: String, val path: String, val query: String?, val authorization: String?)

    /** A token handed out by the token endpoint, with the client and scope it was asked with. */
    data class IssuedToken(val token: String, val clientId: String, val scope: String)

    /** A log received by logs/collect. */
    data class ReceivedLog(val message: String, val stackTrace: String?, val metadata: Map<String, String>)

    private class Request(
        val method: String,
        val path: String,
        val query: Map<String, List<String>>,
        val contentType: String?,
        val body: ByteArray
    )

    private class Reply(val status: Int, val body: ByteArray, val contentType: String)

    private class Failure(val status: Int, override val message: String) : Exception(message)

    private class Part(val name: String, val bytes: ByteArray)

    private class Scan(val id: String) {
        val docIds = mutableListOf<String>()
    }

    private class ScanDoc(val id: String, val scanId: String, val cardType: String, val resourceId: String) {
        val fields = LinkedHashMap<String, String>()
        val fileIds = mutableListOf<String>()
        var finished = false
    }

    private class LivenessSession(val id: String, val created: Instant, val expiresIn: Int) {
        val frames = sortedMapOf<Int, String>()
        var report: String? = null
        var updated: Instant = created
    }

    private val gson = Gson()
    private val random = SecureRandom()
    private val lock = Any()
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "stand-in-server").apply { isDaemon = true }
    }
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            executor = this@StandInServer.executor
            createContext("/") { exchange -> handle(exchange) }
        }

    /** The bound port (a free one when constructed with 0). */
    val port: Int get() = server.address.port

    /** Base URL for the library's host setting, e.g. "http://127.0.0.1:41234/". */
    val url: String get() = "http://127.0.0.1:$port/"

    /** The client-credentials token endpoint. */
    val tokenUrl: String get() = "${url.removeSuffix("/")}$TOKEN_PATH"

    /** The consent page a host shows in the agreement screen. */
    val agreementUrl: String get() = "${url.removeSuffix("/")}$AGREEMENT_PATH"

    private val requestLog = CopyOnWriteArrayList<LoggedRequest>()
    private val logs = CopyOnWriteArrayList<ReceivedLog>()
    private val tokenLog = CopyOnWriteArrayList<IssuedToken>()

    /** Every request received, oldest first. */
    val requests: List<LoggedRequest> get() = requestLog

    /** Logs posted to logs/collect, oldest first. */
    val receivedLogs: List<ReceivedLog> get() = logs

    /** Tokens issued, oldest first (revoked ones included). */
    val issuedTokens: List<IssuedToken> get() = tokenLog

    /** Seconds an issued token is said to last (the server does not expire tokens by itself). */
    @Volatile var tokenExpiresIn: Int = 3600

    /** When false, the option endpoint answers a blank themeId, so the library keeps its defaults. */
    @Volatile var customTheme: Boolean = true

    /**
     * When true, OCR init-scan and liveness init answer `shouldEncrypt = true` and hand out
     * [publicKey]; the library then uses the `/encrypted` endpoints. When false no key is handed out.
     */
    @Volatile var shouldEncrypt: Boolean = false

    /** `expiredIn` (seconds) of an OCR scan session. */
    @Volatile var scanExpiresIn: Int = 600

    /** `captureTimeout` (seconds) of an OCR scan session; null leaves it out (manual capture off). */
    @Volatile var captureTimeout: Int? = null

    /** `expiredIn` (seconds) of a liveness session. */
    @Volatile var livenessExpiresIn: Int = 300

    /** The `fasStages` a liveness session asks for (names the library knows: OpenMouth, CloseMouth, Smile, FaceScale, Passive, Done). */
    @Volatile var livenessStages: List<String> = listOf("OpenMouth", "CloseMouth", "Done")

    /** Minor version the model list gives every asked model (the major comes from the request). */
    @Volatile var modelMinorVersion: Int = 0

    private val tokens = HashMap<String, IssuedToken>()
    private var verificationStates: List<String> = listOf("Incomplete", "Approved")
    private val verificationPolls = HashMap<String, Int>()
    private val themeIds = HashSet<String>()
    private val modelCodes = HashSet<String>()
    private val scans = HashMap<String, Scan>()
    private val docs = HashMap<String, ScanDoc>()
    private val files = HashMap<String, ByteArray>()
    private val livenessSessions = HashMap<String, LivenessSession>()

    private val keyPairHolder = lazy {
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048, random) }.generateKeyPair()
    }
    private val keyPair: KeyPair by keyPairHolder

    /** The server's RSA public key, Base64 of its X.509 encoding, as handed out in `pubKey`. */
    val publicKey: String by lazy { Base64.getEncoder().encodeToString(keyPair.public.encoded) }

    fun start(): StandInServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    override fun close() = stop()

    /**
     * The states the verification-state endpoint answers, one per poll of a token's session; the
     * last one repeats. "Rejected:IDT004" gives state Rejected with code IDT004; a number such as
     * "500" gives that HTTP status with an `{code, message}` error body. The default is
     * ("Incomplete", "Approved"). Setting it restarts every session's count.
     */
    fun setVerificationStates(vararg states: String) {
        require(states.isNotEmpty()) { "at least one state" }
        synchronized(lock) {
            verificationStates = states.toList()
            verificationPolls.clear()
        }
    }

    /** Issues a token without the HTTP round trip (e.g. for a host's token callback). */
    fun issueToken(clientId: String = "stand-in", scope: String = ""): String {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        val issued = IssuedToken(token, clientId, scope)
        synchronized(lock) { tokens[token] = issued }
        tokenLog += issued
        return token
    }

    /** Forgets every issued token, so the next request with one of them gets 401. */
    fun revokeTokens() {
        synchronized(lock) { tokens.clear() }
    }

    /** The bytes the model-file endpoint serves for [code]. */
    fun modelBytes(code: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val out = ByteArrayOutputStream()
        out.write("stand-in model $code\n".toByteArray())
        var block = digest.digest(code.toByteArray())
        repeat(64) {
            out.write(block)
            block = digest.digest(block)
        }
        return out.toByteArray()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            val authorization = exchange.requestHeaders.getFirst("Authorization")
            requestLog += LoggedRequest(exchange.requestMethod, uri.path ?: "/", uri.rawQuery, authorization)
            val body = exchange.requestBody.use { it.readBytes() }
            val reply = try {
                val request = Request(
                    method = exchange.requestMethod.uppercase(),
                    path = uri.path ?: "/",
                    query = parsePairs(uri.rawQuery),
                    contentType = exchange.requestHeaders.getFirst("Content-Type"),
                    body = body
                )
                synchronized(lock) { route(request, authorization) }
            } catch (e: Failure) {
                error(e.status, e.message)
            } catch (e: Exception) {
                error(500, e.toString())
            }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }

    private fun route(r: Request, authorization: String?): Reply {
        val p = r.path
        if (p == TOKEN_PATH) return if (r.method == "POST") token(r) else error(405, "POST expected")
        // A page a screen shows in its web view (no token: a web view sends none).
        if (r.method == "GET" && p == AGREEMENT_PATH) return Reply(200, AGREEMENT_PAGE.toByteArray(), "text/html; charset=utf-8")

        val bearer = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (bearer == null || bearer !in tokens) return error(401, "missing or unknown bearer token")

        return when {
            r.method == "GET" && p == "$V1/option" -> option(r)
            r.method == "GET" && p.startsWith("$V1/ui-themes/") -> uiTheme(p.removePrefix("$V1/ui-themes/"))
            r.method == "POST" && p == "/api/customer/v1/personal-information" -> personalInformation(r)
            r.method == "GET" && p == "$V1/verification/state" -> verificationState(bearer)
            r.method == "POST" && p == "$V1/logs/collect" -> collectLog(r)
            r.method == "GET" && p == "$MODELS/model" -> models(r)
            r.method == "GET" && p.startsWith("$MODELS/model/") && p.endsWith("/file") ->
                modelFile(p.removePrefix("$MODELS/model/").removeSuffix("/file"))
            r.method == "POST" && p.startsWith("$OCR/") -> ocr(p.removePrefix("$OCR/"), r)
            r.method == "POST" && p.startsWith("$LIVENESS/") -> liveness(p.removePrefix("$LIVENESS/"), r)
            // The library asks for the result with a relative path, so a base-URL path may precede it.
            r.method == "GET" && p.contains("$LIVENESS/result/") -> livenessResult(p.substringAfter("$LIVENESS/result/"))
            r.method == "POST" && p == "/api/face/app-flow/compare" -> compareFileIds(r)
            r.method == "POST" && p == "/api/face2/compareFaceImage" -> compareImages(r)
            else -> error(404, "no endpoint ${r.method} $p")
        }
    }

    // ---- token, option, theme, consent, state, logs, models ----

    private fun token(r: Request): Reply {
        val form = if (r.body.firstOrNull() == '{'.code.toByte()) {
            jsonBody(r).entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
        } else {
            parsePairs(String(r.body, Charsets.UTF_8)).mapValues { it.value.first() }
        }
        if (form["grant_type"] != "client_credentials") return error(400, "grant_type must be client_credentials")
        val clientId = form["client_id"].orEmpty()
        if (clientId.isBlank() || form["client_secret"].isNullOrBlank()) return error(401, "client_id and client_secret required")
        val scope = form["scope"].orEmpty()
        val token = issueToken(clientId, scope)
        return json(200, mapOf(
            "accessToken" to token,
            "access_token" to token,
            "expiresIn" to tokenExpiresIn,
            "expires_in" to tokenExpiresIn,
            "token_type" to "Bearer",
            "tokenType" to "Bearer",
            "scope" to scope
        ))
    }

    private fun option(r: Request): Reply {
        if (!customTheme) return json(200, mapOf("themeId" to ""))
        val device = r.query["deviceType"]?.firstOrNull()?.takeIf { it.isNotBlank() } ?: "default"
        val id = "theme-$device"
        themeIds += id
        return json(200, mapOf("themeId" to id))
    }

    /** A theme built from its id: the colours come from the id, sizes from the device in it. */
    private fun uiTheme(id: String): Reply {
        if (id !in themeIds) return error(404, "unknown theme $id")
        val color = colorOf(id)
        val large = id.endsWith("-pad") || id.endsWith("-web")
        val text = { size: Int, weight: String -> mapOf("textColor" to color, "textWeight" to weight, "fontSize" to size + if (large) 2 else 0) }
        return json(200, mapOf(
            "isStatementEnabled" to true,
            "headerTitle" to text(18, "medium"),
            "titleOne" to text(20, "medium"),
            "bodyOne" to text(16, "regular"),
            "majorButton" to mapOf(
                "cornerRadius" to 12, "backgroundColor" to color, "backgroundOpacity" to 1.0,
                "textColor" to "#FFFFFF", "textWeight" to "medium", "fontSize" to if (large) 18 else 16
            ),
            "minorButton" to mapOf(
                "cornerRadius" to 12, "backgroundColor" to "#FFFFFF", "borderColor" to color, "borderOpacity" to 1.0,
                "borderWidth" to 1, "textColor" to color, "textWeight" to "medium", "fontSize" to if (large) 18 else 16
            ),
            "loadingViewContentColor" to color,
            "pageDotColor" to color,
            "scanFrame" to mapOf("isEnabled" to true, "style" to "cornered", "width" to 2, "opacity" to 1.0,
                "undetectedColor" to "#FFFFFF", "detectedColor" to color, "detectedWidth" to 4),
            "scanLine" to mapOf("isEnabled" to true, "color" to color)
        ))
    }

    private fun personalInformation(r: Request): Reply {
        val body = jsonBody(r)
        val consent = body.get("consent")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
        val url = body.str("url")?.takeIf { it.isNotBlank() }
        if (consent == null || url == null) return error(400, "consent and url are required")
        return json(200, mapOf("consent" to consent, "url" to url))
    }

    private fun verificationState(token: String): Reply {
        val poll = verificationPolls[token] ?: 0
        verificationPolls[token] = poll + 1
        val entry = verificationStates[min(poll, verificationStates.size - 1)]
        entry.toIntOrNull()?.let { return error(it, "verification state unavailable") }
        return json(200, mapOf(
            "state" to entry.substringBefore(':'),
            "code" to entry.substringAfter(':', ""),
            "customDetails" to ""
        ))
    }

    private fun collectLog(r: Request): Reply {
        val body = jsonBody(r)
        val message = body.str("message") ?: return error(400, "message is required")
        logs += ReceivedLog(message, body.str("stackTrace"), body.get("metadata").primitives())
        return json(200, emptyMap<String, Any>())
    }

    private fun models(r: Request): Reply {
        val models = r.query["models"].orEmpty().map { asked ->
            val match = MODEL_NAME.matchEntire(asked)
            val name = match?.groupValues?.get(1) ?: asked
            val major = match?.groupValues?.get(2)?.toInt() ?: 1
            val version = "$major.$modelMinorVersion"
            val code = "$name-$version"
            modelCodes += code
            mapOf("name" to name, "version" to version, "code" to code)
        }
        return json(200, mapOf("models" to models))
    }

    private fun modelFile(code: String): Reply {
        if (code !in modelCodes) return error(404, "unknown model $code")
        return Reply(200, modelBytes(code), "application/octet-stream")
    }

    // ---- OCR ----

    private fun ocr(operation: String, r: Request): Reply {
        val encrypted = operation.endsWith("/encrypted")
        var envelopeScanId: String? = null
        val body = if (encrypted) {
            val envelope = jsonBody(r)
            val scanId = envelope.str("id") ?: fail(400, "id is required")
            if (scanId !in scans) fail(404, "unknown scan $scanId")
            envelopeScanId = scanId
            decryptJson(envelope.str("encryptedBase64String") ?: fail(400, "encryptedBase64String is required"))
        } else {
            jsonBody(r)
        }
        return when (operation.removeSuffix("/encrypted")) {
            "init-scan" -> if (encrypted) error(404, "no encrypted init-scan") else initScan(body)
            "init-scan-doc" -> initScanDoc(body, envelopeScanId)
            "init-scan-doc/resource/base64" -> scanDocResource(body, envelopeScanId)
            "upload-frame-base64" -> uploadFrame(body, envelopeScanId)
            "recognize-base64" -> recognize(body, envelopeScanId)
            "finish-scan-doc" -> finishScanDoc(body, envelopeScanId)
            "confirm-scan" -> confirmScan(body, envelopeScanId)
            else -> error(404, "no OCR endpoint $operation")
        }
    }

    private fun initScan(body: JsonObject): Reply {
        val cardTypes = body.strList("cardTypes")
        if (cardTypes.isEmpty()) return error(400, "cardTypes is required")
        val scan = Scan(newId("scan"))
        scans[scan.id] = scan
        return json(200, mapOf(
            "scanId" to scan.id,
            "expiredIn" to scanExpiresIn,
            "captureTimeout" to captureTimeout,
            "parameters" to mapOf(
                "enableManualUpload" to true,
                "fraudRetryTimes" to 2,
                "fraudTimeout" to 3,
                "fraudMaxFps" to 2,
                "fraud" to mapOf("retryTimes" to 2, "timeout" to 40, "maxFps" to 4, "totalTimeout" to 40),
                "pubKey" to handedOutKey()
            ),
            "shouldEncrypt" to shouldEncrypt
        ))
    }

    private fun initScanDoc(body: JsonObject, envelopeScanId: String?): Reply {
        val scan = scans[body.str("scanId") ?: fail(400, "scanId is required")] ?: fail(404, "unknown scan")
        if (envelopeScanId != null && envelopeScanId != scan.id) fail(400, "id and scanId differ")
        val cardType = body.str("cardType")?.takeIf { it.isNotBlank() } ?: fail(400, "cardType is required")
        val doc = ScanDoc(newId("doc"), scan.id, cardType, newId("res"))
        docs[doc.id] = doc
        scan.docIds += doc.id
        val color = colorOf(cardType)
        return json(200, mapOf(
            "scanDocumentId" to doc.id,
            "scanView" to mapOf(
                "border" to mapOf("color" to "#FFFFFF", "enable" to true, "opacity" to 1.0, "type" to "cornered"),
                "content" to listOf(mapOf("type" to "svg", "content" to doc.resourceId, "color" to color, "opacity" to 1.0)),
                "document_type" to cardType,
                "line" to mapOf(
                    "color" to color, "enable" to true,
                    "gradient" to mapOf("color" to color, "enable" to true, "opacity" to 0.5)
                ),
                "success" to mapOf("color" to color, "enable" to true, "opacity" to 1.0)
            )
        ))
    }

    private fun scanDocResource(body: JsonObject, envelopeScanId: String?): Reply {
        val doc = findDoc(body.str("ScanDocumentId"), envelopeScanId)
        if (body.str("ResourceId") != doc.resourceId) return error(404, "unknown resource for ${doc.id}")
        val svg = guideSvg(doc.cardType).toByteArray()
        files[doc.resourceId] = svg
        return json(200, mapOf("data" to Base64.getEncoder().encodeToString(svg), "fileId" to doc.resourceId))
    }

    private fun uploadFrame(body: JsonObject, envelopeScanId: String?): Reply {
        val doc = findDoc(body.str("scanDocumentId"), envelopeScanId)
        body.str("type")?.takeIf { it.isNotBlank() } ?: fail(400, "type is required")
        val (bytes, _) = image(body.str("image"))
        val fileId = newId("file")
        files[fileId] = bytes
        doc.fileIds += fileId
        return json(200, mapOf("fileId" to fileId))
    }

    /** Fields come from a QR code in the image whose text is a JSON object; no such code: none. */
    private fun recognize(body: JsonObject, envelopeScanId: String?): Reply {
        val doc = findDoc(body.str("scanDocumentId"), envelopeScanId)
        val (_, image) = image(body.str("image"))
        val fields = readQr(image)?.let { qrFields(it) }
        fields?.let { doc.fields.putAll(it) }
        return json(200, mapOf("details" to (fields ?: emptyMap()), "detectCardResult" to (fields != null)))
    }

    /** The document's fields: those recognized, then those the client sends that were not. */
    private fun finishScanDoc(body: JsonObject, envelopeScanId: String?): Reply {
        val doc = findDoc(body.str("scanDocumentId"), envelopeScanId)
        body.get("details").primitives().forEach { (name, value) -> doc.fields.putIfAbsent(name, value) }
        doc.finished = true
        val fields = doc.fields.entries.mapIndexed { order, (name, value) ->
            mapOf("name" to name, "value" to value, "hidden" to false, "required" to true, "order" to order)
        }
        return json(200, mapOf("fields" to fields))
    }

    /** modifiedData lists every field the client confirms with another value than the one recognized. */
    private fun confirmScan(body: JsonObject, envelopeScanId: String?): Reply {
        val scan = scans[body.str("scanId") ?: fail(400, "scanId is required")] ?: fail(404, "unknown scan")
        if (envelopeScanId != null && envelopeScanId != scan.id) fail(400, "id and scanId differ")
        val details = body.get("details")?.takeIf { it.isJsonObject } ?: fail(400, "details is required")
        val known = scan.docIds.mapNotNull { docs[it] }.flatMap { it.fields.entries }.associate { it.key to it.value }
        val modified = details.primitives().mapNotNull { (name, value) ->
            val original = known[name] ?: return@mapNotNull null
            if (normalise(name, original) == normalise(name, value)) null
            else mapOf("fieldName" to name, "originalValue" to original, "modifiedValue" to value)
        }
        return json(200, mapOf("scanId" to scan.id, "modifiedData" to modified))
    }

    private fun findDoc(id: String?, envelopeScanId: String?): ScanDoc {
        val doc = docs[id ?: fail(400, "scanDocumentId is required")] ?: fail(404, "unknown scan document $id")
        if (envelopeScanId != null && envelopeScanId != doc.scanId) fail(400, "document $id is not in scan $envelopeScanId")
        return doc
    }

    // ---- liveness ----

    private fun liveness(operation: String, r: Request): Reply = when (operation) {
        "init" -> livenessInit(jsonBody(r))
        "frame-file" -> {
            val parts = multipart(r)
            val session = livenessSessions[parts.text("id")] ?: fail(404, "unknown liveness session")
            val index = parts.text("index")?.toIntOrNull() ?: fail(400, "index is required")
            val data = parts.firstOrNull { it.name == "data" }?.bytes ?: fail(400, "data is required")
            storeFrame(session, index, data)
        }
        "frame/encrypted" -> {
            val (session, payload) = openLivenessEnvelope(r)
            val index = payload.str("index")?.toIntOrNull() ?: fail(400, "index is required")
            val data = decodeBase64(payload.str("data") ?: fail(400, "data is required")) ?: fail(400, "data is not Base64")
            storeFrame(session, index, data)
        }
        "meta" -> {
            val body = jsonBody(r)
            storeReport(livenessSessions[body.str("id")] ?: fail(404, "unknown liveness session"), body)
        }
        "meta/encrypted" -> {
            val (session, payload) = openLivenessEnvelope(r)
            storeReport(session, payload)
        }
        else -> error(404, "no liveness endpoint $operation")
    }

    private fun livenessInit(body: JsonObject): Reply {
        if (body.get("clientInfo")?.isJsonObject != true) return error(400, "clientInfo is required")
        val session = LivenessSession(newId("liveness"), Instant.now(), livenessExpiresIn)
        livenessSessions[session.id] = session
        return json(200, mapOf(
            "id" to session.id,
            "expiredIn" to session.expiresIn,
            "parameters" to mapOf(
                "fasThreshold" to 0.8,
                "fasTimeout" to 60,
                "fasMaxFps" to 2,
                "fasStages" to livenessStages,
                "pubKey" to handedOutKey()
            ),
            "shouldEncrypt" to shouldEncrypt
        ))
    }

    private fun openLivenessEnvelope(r: Request): Pair<LivenessSession, JsonObject> {
        val envelope = jsonBody(r)
        val session = livenessSessions[envelope.str("id")] ?: fail(404, "unknown liveness session")
        val payload = decryptJson(envelope.str("encryptedBase64String") ?: fail(400, "encryptedBase64String is required"))
        if (payload.str("id") != session.id) fail(400, "id inside and outside the envelope differ")
        return session to payload
    }

    private fun storeFrame(session: LivenessSession, index: Int, data: ByteArray): Reply {
        readImage(data) ?: fail(400, "frame $index is not a PNG or JPEG image")
        val fileId = "${session.id}-frame-$index"
        files[fileId] = data
        session.frames[index] = fileId
        session.updated = Instant.now()
        return json(200, mapOf("fileId" to fileId, "index" to index))
    }

    private fun storeReport(session: LivenessSession, body: JsonObject): Reply {
        session.report = body.str("data")?.takeIf { it.isNotBlank() } ?: fail(400, "data is required")
        session.updated = Instant.now()
        return json(200, mapOf("id" to session.id))
    }

    /**
     * Processing until frames or the report arrived, then Done; it passes when at least one frame
     * came in and the report does not say the check failed.
     */
    private fun livenessResult(id: String): Reply {
        val session = livenessSessions[id] ?: return error(404, "unknown liveness session $id")
        val done = session.frames.isNotEmpty() || session.report != null
        val pass = session.frames.isNotEmpty() && !reportSaysFailed(session.report)
        return json(200, mapOf(
            "id" to session.id,
            "state" to if (done) "Done" else "Processing",
            "isPass" to (done && pass),
            "score" to if (done && pass) 1.0 else 0.0,
            "frames" to session.frames.size,
            "createTime" to session.created.toString(),
            "updateTime" to session.updated.toString(),
            "expiryTime" to session.created.plusSeconds(session.expiresIn.toLong()).toString()
        ))
    }

    /** A report is JSON, or JSON sealed with [publicKey] when the engine was given that key. */
    private fun reportSaysFailed(report: String?): Boolean {
        val parse = { text: String ->
            try {
                JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
            } catch (e: JsonParseException) {
                null
            }
        }
        val obj = report?.let { parse(it) ?: runCatching { parse(String(decrypt(it), Charsets.UTF_8)) }.getOrNull() }
            ?: return false
        val flags = listOf("pass", "isPass", "isLiveness").mapNotNull { obj.bool(it) }
        return flags.any { !it } || obj.str("status")?.contains("fail", ignoreCase = true) == true
    }

    // ---- face compare ----

    private fun compareFileIds(r: Request): Reply {
        val ids = multipart(r).filter { it.name == "FileIds" }.map { String(it.bytes, Charsets.UTF_8) }
        if (ids.size != 2) return error(400, "two FileIds are required")
        val images = ids.map { id ->
            val bytes = files[id] ?: fail(404, "unknown file $id")
            readImage(bytes) ?: fail(400, "file $id is not an image")
        }
        val similarity = similarity(images[0], images[1])
        return json(200, mapOf("similarity" to similarity, "level" to levelOf(similarity)))
    }

    private fun compareImages(r: Request): Reply {
        val parts = multipart(r)
        val images = listOf("Image1", "Image2").map { name ->
            val bytes = parts.firstOrNull { it.name == name }?.bytes ?: fail(400, "$name is required")
            readImage(bytes) ?: fail(400, "$name is not a PNG or JPEG image")
        }
        val similarity = similarity(images[0], images[1])
        return json(200, mapOf("debugSimilarity" to similarity, "level" to levelOf(similarity)))
    }

    /** 1 minus the mean brightness difference of 16×16 thumbnails, rounded to 4 places. */
    private fun similarity(a: BufferedImage, b: BufferedImage): Double {
        val ta = thumbnail(a)
        val tb = thumbnail(b)
        val difference = ta.indices.sumOf { abs(ta[it] - tb[it]) } / ta.size / 255.0
        return Math.round((1.0 - difference) * 10_000) / 10_000.0
    }

    private fun thumbnail(image: BufferedImage): DoubleArray {
        val n = THUMBNAIL
        return DoubleArray(n * n) { cell ->
            var sum = 0.0
            for (sy in 0 until 4) for (sx in 0 until 4) {
                val x = ((cell % n) * 4 + sx) * image.width / (n * 4)
                val y = ((cell / n) * 4 + sy) * image.height / (n * 4)
                val rgb = image.getRGB(x, y)
                sum += 0.299 * (rgb shr 16 and 0xFF) + 0.587 * (rgb shr 8 and 0xFF) + 0.114 * (rgb and 0xFF)
            }
            sum / 16
        }
    }

    private fun levelOf(similarity: Double) = when {
        similarity >= 0.85 -> "High"
        similarity >= 0.6 -> "Medium"
        else -> "Low"
    }

    // ---- images, QR codes, encryption ----

    /**
     * An uploaded image: Base64 of a PNG or JPEG, or, while a key is handed out, the same sealed
     * with [publicKey]. Anything else is a 400.
     */
    private fun image(field: String?): Pair<ByteArray, BufferedImage> {
        val text = field ?: fail(400, "image is required")
        val raw = decodeBase64(text) ?: fail(400, "image is not Base64")
        readImage(raw)?.let { return raw to it }
        val opened = decrypt(text)
        readImage(opened)?.let { return opened to it }
        fail(400, "image is not a PNG or JPEG image")
    }

    private fun readImage(bytes: ByteArray): BufferedImage? = try {
        ImageIO.read(ByteArrayInputStream(bytes))
    } catch (e: IOException) {
        null
    }

    private fun readQr(image: BufferedImage): String? {
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val source = RGBLuminanceSource(image.width, image.height, pixels)
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true
        )
        for (bitmap in listOf(BinaryBitmap(HybridBinarizer(source)), BinaryBitmap(GlobalHistogramBinarizer(source)))) {
            try {
                return MultiFormatReader().decode(bitmap, hints).text
            } catch (e: ReaderException) {
                // try the next binarizer
            }
        }
        return null
    }

    /** The string fields of a QR text that is a JSON object; null for any other text. */
    private fun qrFields(text: String): Map<String, String>? = try {
        JsonParser.parseString(text).takeIf { it.isJsonObject }?.primitives()
    } catch (e: JsonParseException) {
        null
    }

    private fun handedOutKey(): String? = if (shouldEncrypt) publicKey else null

    private fun decryptJson(sealed: String): JsonObject = try {
        JsonParser.parseString(String(decrypt(sealed), Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: JsonParseException) {
        null
    } ?: fail(400, "the encrypted payload is not a JSON object")

    /**
     * Opens a payload sealed as [encrypt] does. A payload that does not open so (no key handed out
     * yet, or plain Base64) is read as plain Base64.
     */
    private fun decrypt(sealed: String): ByteArray {
        val raw = decodeBase64(sealed) ?: fail(400, "payload is not Base64")
        if (!keyPairHolder.isInitialized()) return raw
        val keyBytes = ((keyPair.public as RSAPublicKey).modulus.bitLength() + 7) / 8
        if (raw.size <= keyBytes + IV_BYTES) return raw
        return try {
            val rsa = Cipher.getInstance(RSA).apply { init(Cipher.DECRYPT_MODE, keyPair.private, OAEP) }
            val aesKey = rsa.doFinal(raw, 0, keyBytes)
            val aes = Cipher.getInstance(AES).apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, raw, keyBytes, IV_BYTES))
            }
            aes.doFinal(raw, keyBytes + IV_BYTES, raw.size - keyBytes - IV_BYTES)
        } catch (e: GeneralSecurityException) {
            raw
        }
    }

    // ---- small helpers ----

    private fun multipart(r: Request): List<Part> {
        val type = r.contentType?.takeIf { it.startsWith("multipart/", ignoreCase = true) }
            ?: fail(400, "a multipart body is expected")
        val parts = mutableListOf<Part>()
        try {
            MultipartReader(r.body.toResponseBody(type.toMediaType())).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = PART_NAME.find(disposition)?.groupValues?.get(1)
                    val bytes = part.body.readByteArray()
                    if (name != null) parts += Part(name, bytes)
                }
            }
        } catch (e: IOException) {
            fail(400, "malformed multipart body: ${e.message}")
        }
        return parts
    }

    private fun List<Part>.text(name: String): String? =
        firstOrNull { it.name == name }?.let { String(it.bytes, Charsets.UTF_8) }

    private fun jsonBody(r: Request): JsonObject = try {
        JsonParser.parseString(String(r.body, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: JsonParseException) {
        null
    } ?: fail(400, "a JSON object body is expected")

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.bool(name: String): Boolean? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    private fun JsonObject.strList(name: String): List<String> =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonPrimitive }?.map { it.asString }.orEmpty()

    /** The primitive members of a JSON object as strings, in their order; empty for anything else. */
    private fun JsonElement?.primitives(): Map<String, String> =
        if (this == null || !isJsonObject) emptyMap()
        else asJsonObject.entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }

    private fun parsePairs(text: String?): Map<String, List<String>> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
            .groupBy({ it.first }, { it.second })

    private fun decodeBase64(text: String): ByteArray? = try {
        Base64.getMimeDecoder().decode(text.substringAfter("base64,"))
    } catch (e: IllegalArgumentException) {
        null
    }

    /** The library sends dates with "-" and genders in English when it confirms. */
    private fun normalise(name: String, value: String): String = when {
        name.contains("date", ignoreCase = true) -> value.replace("/", "-")
        name.contains("gender") -> value.replace("男", "male").replace("女", "female")
        else -> value
    }

    private fun guideSvg(cardType: String): String {
        val label = cardType.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"856\" height=\"540\" viewBox=\"0 0 856 540\">" +
            "<rect x=\"8\" y=\"8\" width=\"840\" height=\"524\" rx=\"32\" fill=\"none\" stroke=\"#FFFFFF\" stroke-width=\"8\"/>" +
            "<text x=\"428\" y=\"284\" font-size=\"40\" text-anchor=\"middle\" fill=\"#FFFFFF\">$label</text></svg>"
    }

    private fun colorOf(text: String): String = "#%06X".format(text.hashCode() and 0xFFFFFF)

    private fun newId(prefix: String): String =
        prefix + "-" + ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun json(status: Int, value: Any): Reply =
        Reply(status, gson.toJson(value).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun error(status: Int, message: String): Reply = json(status, mapOf("code" to status, "message" to message))

    private fun fail(status: Int, message: String): Nothing = throw Failure(status, message)

    companion object {
        /** Path of the token endpoint. */
        const val TOKEN_PATH = "/connect/token"

        /** Path of the consent page (GET, plain HTML). */
        const val AGREEMENT_PATH = "/pages/agreement.html"
        private const val AGREEMENT_PAGE =
            "<html><body><h1>Terms of use</h1><p>Your document images are used only to verify your identity.</p></body></html>"

        private const val V1 = "/api/identity-verification/v1"
        private const val MODELS = "/api/model-management/v1"
        private const val OCR = "/api/identity-verification/id-recognition/v3"
        private const val LIVENESS = "/api/identity-verification/v3/liveness"
        private const val THUMBNAIL = 16
        private const val RSA = "RSA/ECB/OAEPPadding"
        private const val AES = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private val OAEP = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        private val MODEL_NAME = Regex("(.+)\\[(\\d+)]")
        private val PART_NAME = Regex("(?:^|;)\\s*name=\"([^\"]*)\"")

        /**
         * Seals [data] for the server that handed out [publicKey] (Base64 of an X.509 RSA key): Base64
         * of the RSA-OAEP (SHA-256, MGF1 SHA-256) wrapped 256-bit AES key, then a 12-byte IV, then
         * the AES-GCM ciphertext with its 128-bit tag. This is the form every `/encrypted` body's
         * `encryptedBase64String` and every image sent while a key is handed out is opened with.
         */
        fun encrypt(publicKey: String, data: ByteArray): String {
            val random = SecureRandom()
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)))
            val aesKey = ByteArray(32).also(random::nextBytes)
            val iv = ByteArray(IV_BYTES).also(random::nextBytes)
            val wrapped = Cipher.getInstance(RSA).apply { init(Cipher.ENCRYPT_MODE, key, OAEP) }.doFinal(aesKey)
            val sealed = Cipher.getInstance(AES)
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv)) }
                .doFinal(data)
            return Base64.getEncoder().encodeToString(wrapped + iv + sealed)
        }
    }
}
