package com.solsato.lib.ocr

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solsato.common.AuthMeCrypt
import com.solsato.lib.AuthMe
import com.solsato.lib.authmeConfig
import com.solsato.lib.authmeConfigReset
import com.solsato.lib.common.DefaultAuthMeModelPreferencesHelper
import com.solsato.lib.model.domain.ModelFactoryImpl
import com.solsato.lib.model.repository.ModelLocalDataSource
import com.solsato.lib.model.repository.ModelRepository
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.flow.OCRFlowImpl
import com.solsato.lib.ocr.repository.OCRFrameworkMode
import com.solsato.lib.ocr.step_flow.OCRStepFlowFactoryImpl
import com.solsato.stub.server.StandInServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The camera as the scan screen's analyzer gives it: frames pushed to the collectors of bitmapFlow. */
class FrameFeed : ImageAnalyzer {
    override val bitmapFlow = MutableSharedFlow<Bitmap>(extraBufferCapacity = 1)
    var running = false

    override fun start() {
        running = true
    }

    override fun stop() {
        running = false
    }
}

/** Frames drawn pixel by pixel: a dark background and a white card in a region, with what it carries. */
object Frames {
    const val W = 360
    const val H = 640

    /** The card region of the card steps (BaseOCRStepFlow), the passport page's and the thickness steps' bounds. */
    val CARD = RectF(0.05f, 0.36f, 0.95f, 0.64f)
    val PASSPORT = RectF(0.07f, 0.33f, 0.93f, 0.67f)
    val THICKNESS = RectF(0.068f, 0.43f, 0.932f, 0.57f)

    /**
     * A white card over region with a QR code of [qr] on it, or 1-pixel stripes of luma 200 and
     * 200 + [stripes]; an edge band of mid grey under [edge] of its width.
     */
    fun card(region: RectF = CARD, qr: String? = null, stripes: Int? = null, edge: Float = 0f): Bitmap {
        val px = IntArray(W * H) { grey(20) }
        val l = (region.left * W).toInt()
        val t = (region.top * H).toInt()
        val r = (region.right * W).toInt()
        val b = (region.bottom * H).toInt()
        for (y in t until b) for (x in l until r) {
            px[y * W + x] = if (stripes != null) grey(if (x % 2 == 0) 200 else 200 + stripes) else grey(255)
        }
        if (qr != null) {
            val side = minOf(r - l, b - t) - 8
            val matrix = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, side, side)
            val ox = l + (r - l - side) / 2
            val oy = t + 4
            for (y in 0 until side) for (x in 0 until side) if (matrix[x, y]) px[(oy + y) * W + ox + x] = grey(0)
        }
        for (y in b until b + 4) for (x in l until l + ((r - l) * edge).toInt()) px[y * W + x] = grey(120)
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888)
    }

    /** The background alone. */
    fun empty(): Bitmap = Bitmap.createBitmap(IntArray(W * H) { grey(20) }, W, H, Bitmap.Config.ARGB_8888)

    private fun grey(v: Int) = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
}

/**
 * Collects the step's results while feeding frame (again and again, as a camera does, running the
 * main looper between frames) until one matches; fails after 20 s.
 */
suspend fun CoroutineScope.feedUntil(
    feed: FrameFeed,
    results: Flow<EngineServiceResult>,
    frame: Bitmap,
    match: (EngineServiceResult) -> Boolean
): EngineServiceResult {
    val found = async { results.first(match) }
    feedWhile(feed, frame) { !found.isCompleted }
    return found.await()
}

/** Feeds frame every 150 ms, running the main looper as long, while the condition holds; fails after 20 s. */
suspend fun feedWhile(feed: FrameFeed, frame: Bitmap, condition: () -> Boolean) {
    withTimeout(20_000) {
        while (condition()) {
            feed.bitmapFlow.tryEmit(frame)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
            delay(150)
        }
    }
}

/**
 * The library configured against server, initialised (the licence is refused) and signed in, with no
 * encryption key or cached images left from an earlier scan.
 */
fun signIn(server: StandInServer, fullFrames: Boolean = false) {
    AuthMeCrypt.ocrShouldEncrypt = false
    AuthMeCrypt.pubKey = null
    OCRImageCache.clear()
    authmeConfigReset()
    authmeConfig {
        hostUrl = server.url
        isUploadFullFrameEnabled = fullFrames
    }
    AuthMe.init(RuntimeEnvironment.getApplication())
    AuthMe.refreshToken(server.issueToken())
}

/**
 * A fresh model factory on the current host. ModelRepository.getRepository keeps the first
 * repository of the process, bound to the host of its time, so tests with a server of their own
 * build theirs.
 */
internal fun modelFactory() = ModelFactoryImpl(
    ModelRepository(ModelLocalDataSource(DefaultAuthMeModelPreferencesHelper(RuntimeEnvironment.getApplication())))
)

/** OCRFlowImpl as OCRFlowImpl(analyzer, Online) builds it, with the model factory of [modelFactory]. */
internal fun onlineFlow(feed: FrameFeed): OCRFlowImpl {
    val repository = OCRFrameworkMode.Online.createRepository()
    return OCRFlowImpl(feed, OCRFrameworkMode.Online, repository, OCRStepFlowFactoryImpl(repository, modelFactory(), feed))
}

/** The paths of the OCR requests the server got, the common prefix dropped. */
fun StandInServer.ocrCalls(): List<String> =
    requests.map { it.path }.filter { it.contains("/id-recognition/v3/") }.map { it.substringAfter("/id-recognition/v3/") }
