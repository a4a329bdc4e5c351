// Stand-in for the maker's engine library: the face anti-spoofing (FAS) service, as the model factory creates it
// and the liveness use case drives it. It reads each frame with simple pixel measures: a skin-toned region is the
// face, a dark patch low in it an open mouth, a bright one a smile, and the texture of the skin the liveness score.
package com.solsato.enginelib.engine

import android.graphics.Bitmap
import com.solsato.common.AuthMeCrypt
import com.solsato.enginelib.model.FASModelsInfo
import com.solsato.enginelib.model.ServiceUIParams
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A check runs the stages given to [init] in order. A frame is good when it holds one face, centred
 * and neither too small nor too large; a stage is done after [FRAMES_PER_STAGE] good frames that
 * show what it asks for (OpenMouth: an open mouth, CloseMouth: a closed one, Smile: teeth,
 * FaceScale: a face close to the camera, Passive: any good frame). The frame that ends the last
 * stage gives stage Done with FAS_Pass when the mean liveness score of the counted frames reaches
 * fasTh, else FAS_Failed. [jsonReport] describes every frame read.
 */
class FASService(lock: Any) : CoreService(lock) {

    private var stages: List<FASStage> = emptyList()
    private var params = FASParams().apply {
        fasTh = 0.8f
        miniFasTh = 0.6f
        timeoutSec = 60
    }
    private var ready = false
    private var stopped = false
    private var stageIndex = 0
    private var goodFrames = 0
    private val scores = mutableListOf<Float>()
    private val results = JSONArray()
    private var verdict: FASStatus? = null

    /**
     * The report of the check so far: the stages, each frame's stage and status, the mean score
     * and whether the face is live. Its form follows [AuthmeEngine.reportKey]. Null before [init].
     */
    override val jsonReport: String?
        get() {
            if (!ready) return null
            val report = JSONObject()
                .put("stages", JSONArray(stages.map { it.name }))
                .put("frames", results.length())
                .put("results", results)
                .put("score", if (scores.isEmpty()) 0.0 else scores.average())
                .put("status", verdict?.name ?: JSONObject.NULL)
                .put("isLiveness", verdict == FASStatus.FAS_Pass)
                .toString()
            val key = AuthmeEngine.reportKey ?: return report
            if (key.isEmpty()) return Base64.getEncoder().encodeToString(report.toByteArray(Charsets.UTF_8))
            return AuthMeCrypt().encrypt(key, report.toByteArray(Charsets.UTF_8))
        }

    /**
     * Starts a check. Returns 0, or -1 when a model path is missing (the service then reads no
     * frames).
     */
    fun init(modelsPath: FASModelsPath, uiParams: ServiceUIParams, stageSetting: FASStageSetting): Int {
        ready = listOf(modelsPath.face00, modelsPath.face01, modelsPath.face02).none { it.isBlank() }
        stages = stageSetting.stages.take(stageSetting.stageNum).takeWhile { it != FASStage.FAS_Stage_Done }
        stopped = false
        stageIndex = 0
        goodFrames = 0
        scores.clear()
        while (results.length() > 0) results.remove(0)
        verdict = null
        return if (ready) 0 else -1
    }

    fun getParam(params: FASParams) {
        params.fasTh = this.params.fasTh
        params.miniFasTh = this.params.miniFasTh
        params.timeoutSec = this.params.timeoutSec
    }

    fun setParam(params: FASParams) {
        this.params = FASParams().also {
            it.fasTh = params.fasTh
            it.miniFasTh = params.miniFasTh
            it.timeoutSec = params.timeoutSec
        }
    }

    /**
     * The real engine writes its log here; this stand-in keeps none.
     */
    fun getDebugInfo(setting: FASDebugInfoSetting, info: FASDebugInfo) = Unit

    /**
     * Reads one frame into [result]. Returns 0, or -1 (status FAS_Error) when the service was not
     * initialised or was stopped.
     */
    fun exec(image: Bitmap, result: FASResult): Int {
        result.isKeyFrame = false
        if (!ready || stopped) {
            result.status = FASStatus.FAS_Error
            result.stage = currentStage()
            return -1
        }
        verdict?.let {
            result.stage = FASStage.FAS_Stage_Done
            result.status = it
            return 0
        }
        val face = measure(image)
        result.stage = currentStage()
        result.status = when {
            face == null -> FASStatus.FAS_NoFace
            abs(face.centreX - 0.5f) > CENTRE_TOLERANCE || abs(face.centreY - 0.5f) > CENTRE_TOLERANCE -> FASStatus.FAS_FaceNotAtCenter
            face.width < MIN_FACE_WIDTH -> FASStatus.FAS_FaceTooSmall
            face.width > MAX_FACE_WIDTH -> FASStatus.FAS_FaceTooLarge
            else -> stageStatus(face, result)
        }
        results.put(JSONObject().put("stage", result.stage.name).put("status", result.status.name).put("keyFrame", result.isKeyFrame))
        return 0
    }

    /**
     * As [exec]; a depth frame with no relief (a flat picture held to the camera) gives
     * FAS_DepthFake.
     */
    fun execWithDepth(image: Bitmap, depth: Bitmap, result: FASResult): Int {
        val code = exec(image, result)
        if (code == 0 && verdict == null && lumaSpread(depth) < MIN_DEPTH_SPREAD) result.status = FASStatus.FAS_DepthFake
        return code
    }

    /** Reads no more frames; the report stays. */
    override fun stop() {
        stopped = true
    }

    override fun free() {
        super.free()
        ready = false
    }

    private fun currentStage(): FASStage =
        if (verdict != null || stageIndex >= stages.size) FASStage.FAS_Stage_Done else stages[stageIndex]

    private fun stageStatus(face: Face, result: FASResult): FASStatus {
        val stage = currentStage()
        val need = when (stage) {
            FASStage.FAS_Stage_OpenMouth -> if (face.mouthOpen) null else FASStatus.FAS_NeedOpenMouth
            FASStage.FAS_Stage_CloseMouth -> if (!face.mouthOpen) null else FASStatus.FAS_NeedCloseMouth
            FASStage.FAS_Stage_Smile -> if (face.smile) null else FASStatus.FAS_NeedSmile
            FASStage.FAS_Stage_FaceScale -> if (face.width >= CLOSE_FACE_WIDTH) null else FASStatus.FAS_FaceTooSmall
            else -> null
        }
        if (need != null) {
            goodFrames = 0
            return need
        }
        scores += face.score
        if (++goodFrames < FRAMES_PER_STAGE && stage != FASStage.FAS_Stage_Done) return FASStatus.FAS_NeedMoreFrame
        goodFrames = 0
        stageIndex++
        result.isKeyFrame = true
        if (stageIndex < stages.size) return FASStatus.FAS_Pass
        val status = if (scores.average() >= params.fasTh) FASStatus.FAS_Pass else FASStatus.FAS_Failed
        verdict = status
        result.stage = FASStage.FAS_Stage_Done
        return status
    }

    /**
     * centreX, centreY and width are fractions of the frame; score is the skin's texture (0 for a
     * flat colour, 1 for the texture of real skin).
     */
    private class Face(
        val centreX: Float,
        val centreY: Float,
        val width: Float,
        val mouthOpen: Boolean,
        val smile: Boolean,
        val score: Float
    )

    private fun measure(image: Bitmap): Face? {
        val w = image.width
        val h = image.height
        val pixels = IntArray(w * h)
        image.getPixels(pixels, 0, w, 0, 0, w, h)
        val step = max(1, max(w, h) / SAMPLES)
        var count = 0
        var sumX = 0L
        var sumY = 0L
        var left = w
        var right = -1
        var top = h
        var bottom = -1
        var lumaSum = 0.0
        var lumaSquares = 0.0
        var samples = 0
        for (y in 0 until h step step) for (x in 0 until w step step) {
            samples++
            val p = pixels[y * w + x]
            if (!isSkin(p)) continue
            count++
            sumX += x
            sumY += y
            left = min(left, x)
            right = max(right, x)
            top = min(top, y)
            bottom = max(bottom, y)
            val l = luma(p)
            lumaSum += l
            lumaSquares += l * l
        }
        if (count < samples * MIN_SKIN_SHARE) return null
        val mean = lumaSum / count
        val spread = sqrt(max(0.0, lumaSquares / count - mean * mean))
        // The mouth: the middle of the lower part of the face box.
        val boxW = right - left
        val boxH = bottom - top
        var dark = 0
        var bright = 0
        var mouthSamples = 0
        for (y in top + boxH * 6 / 10..top + boxH * 9 / 10 step step) for (x in left + boxW * 3 / 10..left + boxW * 7 / 10 step step) {
            mouthSamples++
            val l = luma(pixels[y * w + x])
            if (l < DARK) dark++ else if (l > BRIGHT && !isSkin(pixels[y * w + x])) bright++
        }
        val share = { n: Int -> if (mouthSamples == 0) 0f else n.toFloat() / mouthSamples }
        return Face(
            centreX = sumX.toFloat() / count / w,
            centreY = sumY.toFloat() / count / h,
            width = (boxW + 1).toFloat() / w,
            mouthOpen = share(dark) >= MOUTH_SHARE,
            smile = share(bright) >= MOUTH_SHARE,
            score = min(1.0, spread / LIVE_SPREAD).toFloat()
        )
    }

    private fun lumaSpread(image: Bitmap): Double {
        val w = image.width
        val h = image.height
        val pixels = IntArray(w * h)
        image.getPixels(pixels, 0, w, 0, 0, w, h)
        val lumas = pixels.map { luma(it) }
        val mean = lumas.average()
        return sqrt(lumas.sumOf { (it - mean) * (it - mean) } / lumas.size)
    }

    private fun luma(p: Int): Double = 0.299 * (p shr 16 and 0xFF) + 0.587 * (p shr 8 and 0xFF) + 0.114 * (p and 0xFF)

    /** The usual RGB rule for skin tones. */
    private fun isSkin(p: Int): Boolean {
        val r = p shr 16 and 0xFF
        val g = p shr 8 and 0xFF
        val b = p and 0xFF
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - min(g, b) > 15 && r - g > 15
    }

    companion object {
        /**
         * The models this service reads, in modelPath order.
         */
        private val MODELS = arrayOf("face00", "face01", "face02")

        private const val FRAMES_PER_STAGE = 2
        private const val SAMPLES = 160
        private const val MIN_SKIN_SHARE = 0.05
        private const val CENTRE_TOLERANCE = 0.15f
        private const val MIN_FACE_WIDTH = 0.25f
        private const val MAX_FACE_WIDTH = 0.9f
        private const val CLOSE_FACE_WIDTH = 0.6f
        private const val MOUTH_SHARE = 0.15f
        private const val DARK = 60.0
        private const val BRIGHT = 200.0
        private const val LIVE_SPREAD = 10.0
        private const val MIN_DEPTH_SPREAD = 5.0

        /**
         * Fills info with the names and major versions of the models this service needs.
         */
        @JvmStatic
        fun jniGetVersion(info: FASModelsInfo) {
            info.names = MODELS.copyOf()
            info.versions = Array(MODELS.size) { MODEL_MAJOR_VERSION }
        }
    }
}
