/*
 * Runs the OCR capture screen as a ConstraintLayout that inflates R.layout.view_ocr and drives its
 * guide frame, Lottie scan line, scope view, rotation prompt, hint texts and result panel. Callers
 * switch between plain OCR and anti-fraud modes through onOCRMode, onAntiFraudMode and rotateCard,
 * feed detection results through updateCardRoi and onStagePass, and finish with showResultImage,
 * which starts a white flash that onDraw fades out before moving to ShowCard. scanState,
 * antiFraudMode, thicknessMode and frameDetected are shared by these entry points and by onDraw,
 * which rereads them on every invalidate to set visibility and frame colors. Theme values arrive
 * through applyUiOptions and the color properties. Delayed tasks, the coroutine scope and the card
 * animator are tracked so that cleanup, run on detach, can cancel them.
 */
package com.solsato.lib.ocr.ui.view

import android.animation.Animator
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.core.view.animation.PathInterpolatorCompat

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.solsato.common.getDp
import com.solsato.lib.AuthMe
import com.solsato.lib.model.network.FraudScanHintText
import com.solsato.lib.model.network.GetOptionResponse
import com.solsato.lib.model.network.TextStyle
import com.solsato.lib.ocr.step_flow.AnimationState
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.PassportCard
import com.solsato.lib.ocr.template.ResidentCard
import com.solsato.lib.ocr.template.TWDriverLicense
import com.solsato.lib.ocr.template.TWHealthCard
import com.solsato.lib.ocr.template.TWID
import com.solsato.lib.ocr.ui.R
import com.solsato.lib.ocr.ui.data.model.DetectionState
import com.solsato.lib.ocr.utils.IOCRViewInfo
import com.solsato.lib.ui.common.showHint
import com.solsato.lib.ui.R as UiR
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException

import java.io.IOException
import java.io.UnsupportedEncodingException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import timber.log.Timber

class OCRView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IOCRViewInfo {

    /**
     * The card-shaped guide. assignCardFrame sizes it from the card type, and
     * updateRoiFromFrameGuideCard turns its laid-out bounds into the normalized ROI given to
     * scopeView.
     */
    internal val frameGuideCard by lazy { findViewById<FrameLayout>(R.id.frame_guide_card) }
    /**
     * The anchor that both text views are constrained to in setTipsPosition and setHintPosition.
     * The ocrCardType setter sizes it together with frameGuideCard so the texts follow the frame's
     * size.
     */
    private val frameGuideCardReference by lazy { findViewById<View>(R.id.frame_guide_card_reference) }
    internal val thicknessFrame by lazy { findViewById<FrameLayout>(R.id.thickness_frame) }
    val lottieOcrScan by lazy { findViewById<LottieAnimationView>(R.id.lottie_ocr_scan) }
    val txtOcrHintDesc by lazy { findViewById<AppCompatTextView>(R.id.txt_ocr_hint_desc) }
    internal val linearOcrSuccess by lazy { findViewById<LinearLayout>(R.id.ll_ocr_success) }
    private val imgOcrSuccessIcon by lazy { findViewById<AppCompatImageView>(R.id.img_ocr_success_icon) }
    private val imgOcrResult by lazy { findViewById<AppCompatImageView>(R.id.img_ocr_result) }
    private val txtTips by lazy { findViewById<AppCompatTextView>(R.id.txt_ocr_tips) }
    /**
     * The card picture that flipCard and rotateCardInternal tilt in 3D. It is shown only while
     * rotateCard prompts a rotation, and most reset paths hide it again.
     */
    internal val imgCard by lazy { findViewById<ImageView>(R.id.img_ocr_guide_card) }
    val btnClose by lazy { findViewById<AppCompatImageButton>(R.id.btn_close) }

    // 旋轉指示器
    private val containerRotateIndicator by lazy { findViewById<LinearLayout>(R.id.container_rotate_indicator) }
    private val imgRotateDirectionLeft by lazy { findViewById<AppCompatImageView>(R.id.img_rotate_direction_left) }
    private val imgRotateDirectionRight by lazy { findViewById<AppCompatImageView>(R.id.img_rotate_direction_right) }
    private val txtRotateHint by lazy { findViewById<AppCompatTextView>(R.id.txt_rotate_hint) }
    val txtOcrStatement by lazy { findViewById<AppCompatTextView>(R.id.txt_ocr_statement) }
    val btnRedo by lazy { findViewById<AppCompatButton>(R.id.btn_ocr_redo) }
    val btnDone by lazy { findViewById<AppCompatButton>(R.id.btn_ocr_done) }
    val resultContainer by lazy { findViewById<View>(R.id.container_ocr_result_option) }
    private val frameResult by lazy { findViewById<FrameLayout>(R.id.container_ocr_card) }
    private val containerBottomSheet by lazy { findViewById<ConstraintLayout>(R.id.container_ocr_result_bottom_sheet) }
    val txtResultTitle by lazy { findViewById<AppCompatTextView>(R.id.txt_ocr_result_option_title) }
    /**
     * Receives cardRoi and frame colors from this view; its successMode flag is switched on by
     * applySuccessScope and off by the reset paths.
     */
    internal val scopeView by lazy { findViewById<OCRCardScopeView>(R.id.v_ocr_scope) }
    val cameraBtn by lazy { findViewById<AppCompatImageView>(R.id.ocr_camera_btn) }
    /**
     * Set by onAntiFraudMode and cleared only by onOCRMode. It decides whether the scan line is
     * loaded, how onDraw colors the scope, and whether a STOP in rotateCard returns to OCR mode.
     */
    internal var antiFraudMode = false
    /** 是否處於厚度偵測流程，為 true 時隱藏 OCR 掃描線 */
    private var thicknessMode = false

    /**
     * True between enableTallScreenTextLayout and restoreTextPositions. While true, the two
     * backups hold the layout from before any adjustment, and scheduleOverlapCheck may push the
     * texts further from the frame.
     */
    private var textPositionsBackedUp = false

    /**
     * Snapshot of the four ConstraintLayout values that the tall-screen and overlap logic change,
     * so restoreTextPositions can put a text view back exactly. A constraint field of -1 means
     * that side has no anchor.
     */
    data class TextPositionBackup(
        val topMargin: Int,
        val bottomMargin: Int,
        val topToBottom: Int,
        val bottomToTop: Int
    )

    /**
     * Null until the first enableTallScreenTextLayout. They are not cleared on restore; the
     * textPositionsBackedUp flag alone decides whether they are used.
     */
    private var hintDescBackup: TextPositionBackup? = null
    private var tipsBackup: TextPositionBackup? = null

    /**
     * Anchors txtTips either above the reference frame (its bottom to the frame's top, with a 16
     * getDp gap) or below it (its top to the frame's bottom, with a 6 getDp gap). The opposite
     * constraint is set to -1 so only one anchor is active, and scheduleOverlapCheck later reads
     * the side from whichever field is not -1.
     */
    private fun setTipsPosition(isTop: Boolean) {
        val layoutParams = txtTips.layoutParams as LayoutParams
        if (isTop) {
            layoutParams.bottomToTop = R.id.frame_guide_card_reference
            layoutParams.topToBottom = -1
            layoutParams.bottomMargin = 16.getDp()
            layoutParams.topMargin = 0
        } else {
            layoutParams.topToBottom = R.id.frame_guide_card_reference
            layoutParams.bottomToTop = -1
            layoutParams.topMargin = 6.getDp()
            layoutParams.bottomMargin = 0
        }

        // Reassigning the mutated params and requesting layout makes the parent apply the new
        // constraints on its next layout pass.
        txtTips.layoutParams = layoutParams
        txtTips.requestLayout()
    }

    /**
     * Runs only while the tall-screen layout is active. After frameGuideCard's queued work it
     * compares global visible rects and, when the hint or the tips text overlaps the guide frame,
     * grows the margin on that text's anchored side by the overlap plus 8 getDp. Margins only grow
     * here; restoreTextPositions is the only path back to the original values.
     */
    fun scheduleOverlapCheck() {
        if (!textPositionsBackedUp) return

        // Posting defers the measurement until pending layout work on the UI thread has run, so
        // the rects reflect the current constraints and not stale bounds.
        frameGuideCard.post {
            val frameRect = Rect()
            frameGuideCard.getGlobalVisibleRect(frameRect)

            if (txtOcrHintDesc.visibility == View.VISIBLE) {
                val hintRect = Rect()
                txtOcrHintDesc.getGlobalVisibleRect(hintRect)

                val hintLayoutParams = txtOcrHintDesc.layoutParams as LayoutParams
                // The anchored side decides which edges are compared: bottomToTop set means the
                // text sits above the frame, and topToBottom set means it sits below.
                val hasTopConstraint = hintLayoutParams.bottomToTop != -1
                val hasBottomConstraint = hintLayoutParams.topToBottom != -1

                if (hasTopConstraint && Rect.intersects(frameRect, hintRect)) {
                    // Example: a hint above the frame with hintRect.bottom 420 and frameRect.top
                    // 400 gives an overlap of 20, so its bottom margin grows by 20 plus the getDp
                    // value of 8.
                    val overlap = hintRect.bottom - frameRect.top
                    val extraMargin = overlap + 8.getDp()
                    Timber.d("🔴 [碰撞檢測] 上方文字碰撞！overlap=${overlap}px, 額外增加=${extraMargin}px")
                    hintLayoutParams.bottomMargin += extraMargin
                    txtOcrHintDesc.layoutParams = hintLayoutParams
                    txtOcrHintDesc.requestLayout()
                } else if (hasBottomConstraint && Rect.intersects(frameRect, hintRect)) {
                    // Example: a hint below the frame with frameRect.bottom 900 and hintRect.top
                    // 880 gives an overlap of 20, so its top margin grows by 20 plus the getDp
                    // value of 8.
                    val overlap = frameRect.bottom - hintRect.top
                    val extraMargin = overlap + 8.getDp()
                    Timber.d("🔴 [碰撞檢測] 下方文字碰撞！overlap=${overlap}px, 額外增加=${extraMargin}px")
                    hintLayoutParams.topMargin += extraMargin
                    txtOcrHintDesc.layoutParams = hintLayoutParams
                    txtOcrHintDesc.requestLayout()
                }
            }

            // The same test is run for txtTips on its own, so both texts can move in a single
            // pass.
            if (txtTips.visibility == View.VISIBLE) {
                val tipsRect = Rect()
                txtTips.getGlobalVisibleRect(tipsRect)

                val tipsLayoutParams = txtTips.layoutParams as LayoutParams
                val hasTopConstraint = tipsLayoutParams.bottomToTop != -1
                val hasBottomConstraint = tipsLayoutParams.topToBottom != -1

                if (hasTopConstraint && Rect.intersects(frameRect, tipsRect)) {
                    val overlap = tipsRect.bottom - frameRect.top
                    val extraMargin = overlap + 8.getDp()
                    Timber.d("🔴 [碰撞檢測] 上方 Tips 碰撞！overlap=${overlap}px, 額外增加=${extraMargin}px")
                    tipsLayoutParams.bottomMargin += extraMargin
                    txtTips.layoutParams = tipsLayoutParams
                    txtTips.requestLayout()
                } else if (hasBottomConstraint && Rect.intersects(frameRect, tipsRect)) {
                    val overlap = frameRect.bottom - tipsRect.top
                    val extraMargin = overlap + 8.getDp()
                    Timber.d("🔴 [碰撞檢測] 下方 Tips 碰撞！overlap=${overlap}px, 額外增加=${extraMargin}px")
                    tipsLayoutParams.topMargin += extraMargin
                    txtTips.layoutParams = tipsLayoutParams
                    txtTips.requestLayout()
                }
            }
        }
    }

    /**
     * Backs up both texts' constraints and margins once, then, on screens whose height-to-width
     * ratio is at least 2.1, adds extra spacing on whichever side each text is anchored. A second
     * call before restoreTextPositions returns at once, so the backup always holds the values from
     * before the first adjustment.
     */
    fun enableTallScreenTextLayout() {
        if (textPositionsBackedUp) return

        // Setting the flag first also turns on scheduleOverlapCheck for as long as this layout
        // stays active.
        textPositionsBackedUp = true

        val hintLayoutParams = txtOcrHintDesc.layoutParams as LayoutParams
        hintDescBackup = TextPositionBackup(
            topMargin = hintLayoutParams.topMargin,
            bottomMargin = hintLayoutParams.bottomMargin,
            topToBottom = hintLayoutParams.topToBottom,
            bottomToTop = hintLayoutParams.bottomToTop
        )

        val tipsLayoutParams = txtTips.layoutParams as LayoutParams
        tipsBackup = TextPositionBackup(
            topMargin = tipsLayoutParams.topMargin,
            bottomMargin = tipsLayoutParams.bottomMargin,
            topToBottom = tipsLayoutParams.topToBottom,
            bottomToTop = tipsLayoutParams.bottomToTop
        )

        Timber.d("💾 [文字位置] 已備份原始位置")

        val screenHeight = resources.displayMetrics.heightPixels
        val screenWidth = resources.displayMetrics.widthPixels
        // Example: a 1080x2400 screen gives 2400 / 1080 ≈ 2.22, which passes the 2.1 test, while
        // 1080x1920 gives ≈ 1.78 and keeps the original spacing. The ratio uses the current
        // display metrics, so in landscape it falls below 1.
        val aspectRatio = screenHeight.toFloat() / screenWidth.toFloat()

        Timber.d("📱 [碰撞檢測] 啟動 - 螢幕比例 = %.2f (${screenWidth}x${screenHeight})", aspectRatio)

        val THRESHOLD = 2.1
        if (aspectRatio >= THRESHOLD) {
            val hintParams = txtOcrHintDesc.layoutParams as LayoutParams
            // A set bottomToTop means the hint sits above the frame, so the extra room goes into
            // its bottom margin. Any other case is treated as below the frame, and the top margin
            // grows.
            if (hintParams.bottomToTop != -1) {
                val baseExtraSpace = 8.getDp()
                // scaleForTallScreen repeats the same ratio test, so on this path it always
                // doubles the base value; for example, a base of 24 becomes 48.
                val adjustedExtraSpace = scaleForTallScreen(baseExtraSpace)
                hintParams.bottomMargin += adjustedExtraSpace
                Timber.d("⚙️ [預判] 21:9 螢幕 - txtOcrHintDesc 上方額外增加 ${adjustedExtraSpace}px")
            } else {
                val baseExtraSpace = 8.getDp()
                val adjustedExtraSpace = scaleForTallScreen(baseExtraSpace)
                hintParams.topMargin += adjustedExtraSpace
                Timber.d("⚙️ [預判] 21:9 螢幕 - txtOcrHintDesc 下方額外增加 ${adjustedExtraSpace}px")
            }
            txtOcrHintDesc.layoutParams = hintParams
            txtOcrHintDesc.requestLayout()

            val tipsParams = txtTips.layoutParams as LayoutParams
            if (tipsParams.bottomToTop != -1) {
                val baseExtraSpace = 8.getDp()
                val adjustedExtraSpace = scaleForTallScreen(baseExtraSpace)
                tipsParams.bottomMargin += adjustedExtraSpace
                Timber.d("⚙️ [預判] 21:9 螢幕 - txtTips 上方額外增加 ${adjustedExtraSpace}px")
            } else {
                val baseExtraSpace = 8.getDp()
                val adjustedExtraSpace = scaleForTallScreen(baseExtraSpace)
                tipsParams.topMargin += adjustedExtraSpace
                Timber.d("⚙️ [預判] 21:9 螢幕 - txtTips 下方額外增加 ${adjustedExtraSpace}px")
            }
            txtTips.layoutParams = tipsParams
            txtTips.requestLayout()
        } else {
            Timber.d("⚙️ [預判] 一般螢幕 - 使用原始間距")
        }

        Timber.d("✅ [碰撞檢測] 已啟動")
    }

    /**
     * Undoes enableTallScreenTextLayout and every overlap adjustment made since, by writing back
     * the backed-up margins and constraints. Without a prior backup it returns at once. Clearing
     * the flag also stops scheduleOverlapCheck and lets the next rotateCard take a fresh backup.
     */
    fun restoreTextPositions() {
        if (!textPositionsBackedUp) return

        textPositionsBackedUp = false

        hintDescBackup?.let { backup ->
            val layoutParams = txtOcrHintDesc.layoutParams as LayoutParams
            layoutParams.topMargin = backup.topMargin
            layoutParams.bottomMargin = backup.bottomMargin
            layoutParams.topToBottom = backup.topToBottom
            layoutParams.bottomToTop = backup.bottomToTop
            txtOcrHintDesc.layoutParams = layoutParams
            txtOcrHintDesc.requestLayout()
            Timber.d("♻️ [文字位置] 已還原 txtOcrHintDesc 位置")
        }

        tipsBackup?.let { backup ->
            val layoutParams = txtTips.layoutParams as LayoutParams
            layoutParams.topMargin = backup.topMargin
            layoutParams.bottomMargin = backup.bottomMargin
            layoutParams.topToBottom = backup.topToBottom
            layoutParams.bottomToTop = backup.bottomToTop
            txtTips.layoutParams = layoutParams
            txtTips.requestLayout()
            Timber.d("♻️ [文字位置] 已還原 txtTips 位置")
        }

        Timber.d("🛑 [碰撞檢測] 已停止，文字位置已還原")
    }

    /**
     * Returns the base spacing doubled when the screen's height-to-width ratio is at least 2.1,
     * and unchanged otherwise. The product is truncated to Int, so 25 becomes 50 and 7 becomes 14.
     */
    fun scaleForTallScreen(baseExtraSpace: Int): Int {
        val screenHeight = resources.displayMetrics.heightPixels
        val screenWidth = resources.displayMetrics.widthPixels
        val aspectRatio = screenHeight.toFloat() / screenWidth.toFloat()

        val THRESHOLD = 2.1
        return if (aspectRatio >= THRESHOLD) {
            val multiplier = 2.0
            (baseExtraSpace * multiplier).toInt()
        } else {
            baseExtraSpace
        }
    }

    /**
     * 運行時文字內容
     */
    override var title: String = ""

    /**
     * Writing desc replaces the hint text and, once a titleOneDarkMode style with a direction has
     * been applied, runs setHintPosition again. That call rewrites the hint's margins and text
     * size from the stored style.
     */
    override var desc: String = ""
        set(value) {
            field = value
            txtOcrHintDesc.text = value
            val style = titleOneDarkModeStyle
            style?.direction?.let {
                setHintPosition(
                    it.lowercase() == "bottom",
                    style.fontSize?.toFloat()
                )
            }
        }

    /**
     * The hint is shown without animation; showTipsHint maps a null hint to an empty string for
     * its other callers.
     */
    override var hint: String = ""
        set(value) {
            field = value
            showTipsHint(value, false)
        }

    /** 完成頁標題 */
    override var resultTitle: String = ""
        set(value) {
            field = value
            txtResultTitle.text = value
        }

    /** 前一次 onStagePass 的狀態 (用於偵測 True -> False 的瞬間) */
    private var lastStagePass = false

    /**
     * Changing the card type resizes the guide frame, the scan line and the reference view through
     * assignCardFrame, then waits for the next global layout to derive the ROI from the resized
     * frame. Outside anti-fraud mode it also loads the Lottie scan line for that card and resumes
     * it. In anti-fraud mode only the sizes and the ROI change.
     */
    var ocrCardType: Card = TWID()
        set(value) {
            Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
            Timber.tag("🟢SCAN_ANIM").d("ocrCardType setter called")
            Timber.tag("🟢SCAN_ANIM").d("  cardType: ${value::class.java.simpleName}")
            Timber.tag("🟢SCAN_ANIM").d("  isAntiFraudMode: $antiFraudMode")
            Timber.tag("🟢SCAN_ANIM").d("  lottieOcrScan.visibility: ${lottieOcrScan.visibility} (VISIBLE=0, INVISIBLE=4, GONE=8)")
            Timber.tag("🟢SCAN_ANIM").d("  lottieOcrScan.isAnimating: ${lottieOcrScan.isAnimating}")
            field = value
            assignCardFrame(frameGuideCard, field)
            assignCardFrame(lottieOcrScan, field)
            assignCardFrame(frameGuideCardReference, field)
            // assignCardFrame changes only layout params, so the ROI can be computed only after
            // layout. The listener removes itself on its first call, so it runs once per
            // assignment and repeated assignments do not pile up callbacks.
            frameGuideCard.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    frameGuideCard.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateRoiFromFrameGuideCard()
                }
            })
            if (!antiFraudMode) {
                Timber.tag("🟢SCAN_ANIM").d("  ➜ Loading animation (non-antifraud mode)")
                // ResidentCard reuses the passport animation, and any other Card falls back to the
                // ID card animation.
                val lottieSrc = when (field) {
                    is TWID            -> R.raw.scan_line_tw_id_v5
                    is TWHealthCard    -> R.raw.scan_line_tw_health_v4
                    is TWDriverLicense -> R.raw.scan_line_tw_license_v4
                    is PassportCard    -> R.raw.scan_line_passport_v4
                    is ResidentCard    -> R.raw.scan_line_passport_v4
                    else               -> R.raw.scan_line_tw_id_v5
                }
                // Loading is asynchronous, and the composition is applied in the listener.
                // resumeAnimation continues from the current progress, whereas
                // initializeScanAnimation restarts from 0.
                LottieCompositionFactory
                    .fromRawRes(context, lottieSrc)
                    .addListener { composition ->
                        lottieOcrScan.setComposition(composition)
                        lottieOcrScan.resumeAnimation()
                        Timber.tag("🟢SCAN_ANIM").d("  ✓ Animation loaded and resumed")
                    }
            } else {
                Timber.tag("🟢SCAN_ANIM").d("  ✗ Skipped loading animation (antifraud mode)")
            }
            Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
        }

    /**
     * onDraw reads this on every draw. None, and any state that onDraw does not list, hides all
     * scan views.
     */
    var scanState: DetectionState = DetectionState.None

    /**
     * True while the result panel is shown. showResultImage sets it, and resetDetectState and
     * resumeDetection clear it.
     */
    internal var completePage: Boolean = false

    /**
     * The current flash alpha, recomputed by onDraw from the elapsed time during
     * IDCardFlashLightEffect.
     */
    private var flashAlpha: Float = 1.0f

    /**
     * Set by showResultImage when the flash starts; onDraw measures elapsed time from it.
     */
    private var flashStartTime: Long = 0L

    /**
     * The single card animator. Each new flip or rotation cancels it first, so at most one card
     * animation runs at a time.
     */
    private var flipAnimator: ObjectAnimator? = null

    /**
     * Makes tintSuccessIcon apply the themed color only once per view instance.
     */
    private var successIconTinted: Boolean = false

    /**
     * The latest hide task from scheduleHideCard. flipCard and rotateCardInternal remove it so a
     * queued hide cannot blank a card animation that has just started.
     */
    private var pendingHideRunnable: Runnable? = null

    /**
     * Invoked by rotateCardInternal just before its animator starts. onOCRMode, resumeDetection
     * and cleanup clear it.
     */
    var onAnimationStart: (() -> Unit)? = null

    /**
     * Invoked by flipCard right away when system animations are off. onOCRMode, resumeDetection
     * and cleanup clear it.
     */
    var onAnimationEnd: (() -> Unit)? = null

    /**
     * Stored by applyUiOptions; it supplies the direction texts in rotateCard, which falls back to
     * built-in strings when this or a text is null.
     */
    private var fraudScanHintText: FraudScanHintText? = null

    /**
     * Set by onPluginPass and cleared by every rotateCard call other than STOP. While it is true,
     * flipCard and rotateCardInternal start nothing.
     */
    private var isPass = false

    /**
     * Records each delayed task this view posts on itself or on scopeView, so cleanup can remove
     * each one from every view it may have been posted on.
     */
    private val pendingRunnables = mutableListOf<Runnable>()

    /**
     * Kept from applyUiOptions so the desc setter can place the hint again with the same direction
     * and font size.
     */
    private var titleOneDarkModeStyle: TextStyle? = null

    /**
     * Kept from applyUiOptions so setResultTitleForSide can choose the front or back text.
     */
    private var titleOneStyle: TextStyle? = null

    /**
     * Each theme property invalidates on change. The next onDraw in DetectCard outside anti-fraud
     * mode then applies the default color and opacity to the scope again.
     */
    var defaultScanFrameColor: Int = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    /**
     * When false, onPluginPass skips the success fade and applySuccessScope does nothing, so the
     * scope keeps its default colors.
     */
    var successScanFrameColorEnable: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    var successScanFrameColor: Int = Color.parseColor("#7CFFF9")
        set(value) {
            field = value
            invalidate()
        }

    var defaultScanFrameOpacity: Float = 1.0f
        set(value) {
            field = value
            invalidate()
        }

    var successScanFrameOpacity: Float = 1.0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * showSvgInGuideCard and showSvgInThicknessFrame overwrite this from their color argument
     * before they render, defaulting to white.
     */
    var cardHintColor: Int = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    var cardHintOpacity: Float = 1.0f
        set(value) {
            field = value
            invalidate()
        }


    /**
     * Targets every element under Pre-comp 1 › Shape Layer 1 of the loaded scan animation. When
     * useColorFilter is false, the layer's opacity is forced to 0 and the color is ignored.
     * Otherwise a SRC_ATOP filter repaints the layer's pixels in the given color while keeping
     * their alpha. The key path must match layer names in the composition for either callback to
     * have any effect.
     */
    fun applyScanColorCallback(color: Int, useColorFilter: Boolean) {
        // 使用 OPACITY 隱藏動畫線條
        if (!useColorFilter) {
            lottieOcrScan.addValueCallback(
                KeyPath("Pre-comp 1", "Shape Layer 1", "**"),
                LottieProperty.OPACITY
            ) { 0 }
            return
        }

        // 如果需要顯示，使用顏色過濾
        lottieOcrScan.addValueCallback(
            KeyPath("Pre-comp 1", "Shape Layer 1", "**"),
            LottieProperty.COLOR_FILTER

        ) { PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP) }
    }

    /**
     * 套用掃描線 Shape Layer 2、3 的顏色與透明度
     */
    fun applyScanLineStyle(color: Int, opacity: Float) {
        // Shape Layers 2 and 3 get the same SRC_ATOP color filter as well as an opacity callback.
        lottieOcrScan.addValueCallback(
            KeyPath("Pre-comp 1", "Shape Layer 2", "**"),
            LottieProperty.COLOR_FILTER
        ) { PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP) }
        lottieOcrScan.addValueCallback(
            KeyPath("Pre-comp 1", "Shape Layer 3", "**"),
            LottieProperty.COLOR_FILTER
        ) { PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP) }
        // Lottie's OPACITY property uses a 0–100 scale, so an opacity of 0.35 becomes 35; the
        // value is truncated, so 0.999 gives 99.
        lottieOcrScan.addValueCallback(
            KeyPath("Pre-comp 1", "Shape Layer 2", "**"),
            LottieProperty.OPACITY
        ) { (opacity * 100).toInt() }
        lottieOcrScan.addValueCallback(
            KeyPath("Pre-comp 1", "Shape Layer 3", "**"),
            LottieProperty.OPACITY
        ) { (opacity * 100).toInt() }
    }

    /**
     * Marks the pass, stops any flip and, outside anti-fraud mode, switches back to OCR mode. When
     * success feedback is enabled, it fades the success indicator in over 100 ms, tinting the icon
     * and making it visible as the fade starts. When the fade ends, the scope takes the success
     * color, and a ViewRefreshTask is posted after 2000 ms and tracked so cleanup can remove it.
     */
    override fun onPluginPass() {
        isPass = true
        // Stop flip animation immediately and show pass state instantly
        flipAnimator?.cancel()
        if (!antiFraudMode) {
            onOCRMode()
            fadeRotateIndicator()
        }

        // Trigger success feedback only if successScanFrameColorEnable is true
        if (!successScanFrameColorEnable) {
            return
        }

        // 使用 ObjectAnimator 執行淡入
        val fadeInAnimator = ObjectAnimator.ofFloat(linearOcrSuccess, "alpha", 0f, 1f).apply {
            duration = 100L
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    tintSuccessIcon()
                    // 設置為 VISIBLE 顯示出來
                    linearOcrSuccess.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        // A second listener on the same animator handles the end. Both listeners receive
        // callbacks, so the start work and the end work are split between them.
        fadeInAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // This also runs if the fade is cancelled, because an Animator reports end after
            // cancel.
            override fun onAnimationEnd(animation: Animator) {

                scopeView.setFrameColorAndOpacity(
                    successScanFrameColor,
                    successScanFrameOpacity
                )
                val task = ViewRefreshTask(this@OCRView)
                pendingRunnables.add(task)
                this@OCRView.postDelayed(task, 2000)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        fadeInAnimator.start()

    }

    /**
     * 依 UI 設定為成功圖示背景上色（僅執行一次）
     */
    private fun tintSuccessIcon() {
        if (successIconTinted) return
        successIconTinted = true
        try {
            val backgroundColor = AuthMe.uiOption.uploadCompleteView.backgroundColor
            val backgroundOpacity = AuthMe.uiOption.uploadCompleteView.backgroundOpacity
            // The opacity replaces the parsed color's own alpha; for example, 0.5 gives an alpha
            // of 127.
            val opacityAdjustedColor = ColorUtils.setAlphaComponent(Color.parseColor(backgroundColor), (backgroundOpacity * 255).toInt())
            val iconDrawable = imgOcrSuccessIcon.background?.mutate()
            if (iconDrawable is GradientDrawable) {
                iconDrawable.setColor(opacityAdjustedColor)
            }
        } catch (e: Exception) {
            Timber.w(e, "Failed to load OCR success icon color from UI theme config")
        }
    }

    /**
     * 淡出成功提示
     */
    internal fun fadeOutSuccessIndicator() {
        // Fades the success indicator out over 600 ms; ScanFrameEndListener receives this view for
        // the handling at the end of the fade.
        val fadeOutAnimator = ObjectAnimator.ofFloat(linearOcrSuccess, "alpha", 1f, 0f).setDuration(600L)
        fadeOutAnimator.addListener(ScanFrameEndListener(this))
        fadeOutAnimator.start()
    }

    internal fun hideCardImage() {
        imgCard.visibility = View.GONE
    }

    /**
     * 當檢測等級改變時觸發
     */
    override fun onStagePass(stagePass: Boolean) {
        // A pass applies the success scope at once, including when the previous call also passed.
        // A fall from pass to fail schedules a reset to the default colors after 2000 ms. A fail
        // that follows a fail resets at once, but only while no frame is detected. lastStagePass
        // is updated afterwards so the next call can spot the transition, and the guide frame's X
        // rotation is reset on every call.
        if (stagePass) {
            applySuccessScope()
        } else if (!stagePass && lastStagePass) {
            // 狀態從 True 變回 False (可能是找不到卡片了)，延遲變回預設顏色
            // Use tracked runnable so it is cancelled in cleanup()
            val task = Runnable {
                // The task checks frameDetected again when it runs, so a detection during the
                // 2-second delay keeps the current color.
                if (!frameDetected) {
                    scopeView.setFrameColorAndOpacity(
                        defaultScanFrameColor,
                        defaultScanFrameOpacity
                    )
                }
            }
            // The task is posted on scopeView, not on this view; tracking it lets cleanup remove
            // it from scopeView.
            pendingRunnables.add(task)
            scopeView.postDelayed(task, 2000)
        } else if (!frameDetected) {
            // 一直不合格 (False -> False)，保持預設顏色（尚未偵測到卡片時）
            scopeView.setFrameColorAndOpacity(
                defaultScanFrameColor,
                defaultScanFrameOpacity
            )
        }
        // 紀錄當前狀態供下次判斷
        lastStagePass = stagePass
        frameGuideCard.rotationX = 0f
    }

    /**
     * 抗作弊 UI 更改
     */
    override fun onAntiFraudMode() {
        // Detection state is reset only on the first entry, so the repeated calls that each
        // rotateCard makes keep a frame that has already been detected. The scope is shown with
        // the card type's ROI if none is set yet, scanState moves to DetectCard, and the scan line
        // is hidden and paused; onDraw keeps it hidden while antiFraudMode stays true.
        val wasAntiFraud = antiFraudMode
        antiFraudMode = true
        if (!wasAntiFraud) {
            // 僅在首次進入抗作弊模式時重置偵測狀態
            frameDetected = false
            scopeView.successMode = false

        }
        txtOcrHintDesc.setText(UiR.string.sdk_guard_verify_guide_idCardFlip)

        // 抗作弊模式：顯示 OCR 掃描幀並套入卡片形狀
        scopeView.visibility = View.VISIBLE
        if (scopeView.cardRoi.isEmpty()) {
            scopeView.cardRoi = ocrCardType.cardRoi
        }

        // 狀態開始
        scanState = DetectionState.DetectCard
        // 隱藏掃描動畫
        lottieOcrScan.visibility = View.GONE
        lottieOcrScan.pauseAnimation()

    }

    /**
     * OCR 模式UI 更改
     */
    override fun onOCRMode() {
        // Cancels the card animation, drops both animation callbacks, hides the card and the
        // rotation prompt, hides the scope and clears antiFraudMode if it was set. It then records
        // the guide frame's position once after layout, restores the text positions and restarts
        // the scan line. The flag must be cleared before initializeScanAnimation, which does
        // nothing while antiFraudMode is true.
        Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
        Timber.tag("🟢SCAN_ANIM").d("onOCRMode() called")
        Timber.tag("🟢SCAN_ANIM").d("  Before: isAntiFraudMode=$antiFraudMode")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.visibility=${lottieOcrScan.visibility}")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.isAnimating=${lottieOcrScan.isAnimating}")

        // Cancel any running flip animation and restore state.
        flipAnimator?.cancel()
        flipAnimator = null
        onAnimationStart = null
        onAnimationEnd = null
        imgCard.visibility = View.GONE
        fadeRotateIndicator()

        if (antiFraudMode) {
            scopeView.visibility = View.GONE
            antiFraudMode = false
            Timber.tag("🟢SCAN_ANIM").d("  ➜ Switched from AntiFraud mode to OCR mode")
        }
        // The null check means only the first OCR-mode entry records frameInfo; later calls keep
        // that first position and size.
        frameGuideCard.post {
            if (frameInfo == null) {
                frameInfo = FrameInfo(
                    frameGuideCard.x,
                    frameGuideCard.y,
                    frameGuideCard.width,
                    frameGuideCard.height
                )
            }
        }

        restoreTextPositions()
        Timber.tag("🟢SCAN_ANIM").d("  ➜ Calling initializeScanAnimation()")
        initializeScanAnimation()

        Timber.tag("🟢SCAN_ANIM").d("  After: isAntiFraudMode=$antiFraudMode")
        Timber.tag("🟢SCAN_ANIM").d("  After: lottieOcrScan.visibility=${lottieOcrScan.visibility}")
        Timber.tag("🟢SCAN_ANIM").d("  After: lottieOcrScan.isAnimating=${lottieOcrScan.isAnimating}")
        Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
    }


    /** 設定是否處於完成頁。 */
    fun setCompletePage(show: Boolean) {
        completePage = show
    }

    /**
     * 切換厚度偵測模式：顯示/隱藏厚度框，並更新提示文字與按鈕文字
     */
    fun setThicknessMode(enabled: Boolean) {
        // Disabling only clears the flag and hides the frame; the hint text and Done button label
        // set when the mode was enabled stay as they are.
        thicknessMode = enabled
        thicknessFrame.visibility = if (enabled) View.VISIBLE else View.GONE
        if (enabled) {
            txtOcrHintDesc.setText(UiR.string.sdk_thickness_detection_myNumberCardFrontSide_auto)
            btnDone.setText(UiR.string.sdk_ocr_verify_clear)
        }
        frameGuideCard.rotationX = 0f
    }

    /**
     * 控制相機按鈕是否顯示
     * true 表示顯示， false 表示隱藏
     */
    fun setCameraBtnShow(enabled: Boolean) {
        cameraBtn.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /** True once a step asked for manual capture. */
    var isManualCapture: Boolean = false
        /**
         * Only enableManualCapture sets this, and nothing in this class resets it.
         */
        private set

    /** 手動拍照模式：顯示相機按鈕 */
    fun enableManualCapture() {
        isManualCapture = true
        setCameraBtnShow(true)
    }

    /**
     * 依防偽流程的 UX 階段切換提示文字與掃描框的顯示
     */
    fun updatePhaseViews(showHint: Boolean, showScope: Boolean) {
        // While scanState is DetectCard, onDraw sets scopeView's visibility again on each draw, so
        // a false showScope can be replaced on the next redraw.
        txtOcrHintDesc.visibility = if (showHint) View.VISIBLE else View.GONE
        scopeView.visibility = if (showScope) View.VISIBLE else View.GONE
    }


    /**
     * DetectCard shows the scan frame, IDCardFlashLightEffect draws the flash, and ShowCard and
     * every other state hide the scan views and skip further drawing.
     */
    override fun onDraw(canvas: Canvas) {
        // 依 scanState 分派
        when (scanState) {
            DetectionState.DetectCard -> {
                // In anti-fraud mode, the scope's visibility and undetected color come from
                // AuthMe.uiOption.scanFrame. The undetected color is applied only until a frame is
                // detected, so a success color set elsewhere is not overwritten on each draw.
                if (antiFraudMode) {
                    scopeView.visibility = if (AuthMe.uiOption.scanFrame.isEnabled) View.VISIBLE else View.GONE
                    if (AuthMe.uiOption.scanFrame.isEnabled && !frameDetected) {
                        scopeView.setFrameColorAndOpacity(
                            Color.parseColor(AuthMe.uiOption.scanFrame.undetectedColor),
                            AuthMe.uiOption.scanFrame.opacity
                        )
                    }
                } else {
                    // Outside anti-fraud mode the default color and opacity are forced on every
                    // draw, so any success coloring lasts only until the next redraw in this
                    // state.
                    scopeView.visibility = View.VISIBLE
                    scopeView.setFrameColorAndOpacity(
                        defaultScanFrameColor,
                        defaultScanFrameOpacity
                    )
                }
                frameGuideCard.visibility = View.VISIBLE
                // OCR 掃描線在抗作弊或厚度流程時隱藏，一般 OCR 模式正常顯示。
                val targetVisibility = if (antiFraudMode || thicknessMode) View.GONE else View.VISIBLE
                if (lottieOcrScan.visibility != targetVisibility) {
                    Timber.tag("🟢SCAN_ANIM").d("onDraw() changing visibility: ${lottieOcrScan.visibility} → $targetVisibility (isAntiFraudMode=$antiFraudMode, isThicknessFlow=$thicknessMode)")
                    lottieOcrScan.visibility = targetVisibility
                }
            }
            DetectionState.ShowCard -> {
                scopeView.visibility = View.GONE
                frameGuideCard.visibility = View.INVISIBLE
                lottieOcrScan.visibility = View.GONE
                return
            }
            DetectionState.IDCardFlashLightEffect -> {
                // 閃光效果
                val elapsed = System.currentTimeMillis() - flashStartTime
                val fadeDuration = 1500
                val progress = elapsed.toFloat() / fadeDuration

                if (progress < 0.9) {
                    flashAlpha = (1.0f - progress) // 淡出效果

                    ocrCardType.ratio
                    val drawW = this.width
                    val drawH = this.height

                    // 繪製全白背景
                    canvas.drawRect(
                        0f, 0f, drawW.toFloat(), drawH.toFloat(), Paint().apply {
                            color = Color.WHITE
                            // If the clock reading is earlier than flashStartTime, progress is
                            // negative and flashAlpha exceeds 1; the clamp keeps the paint alpha
                            // at 255 at most.
                            alpha = (255 * flashAlpha.coerceAtMost(1.0f)).toInt()
                        })
                } else {
                    scanState = DetectionState.ShowCard
                }
                // Invalidating on every flash frame keeps onDraw running until the state switches;
                // the next draw in ShowCard then hides the scan views.
                invalidate()
                return
            }
            else -> {
                // None and any other state hide every scan view and skip further drawing.
                scopeView.visibility = View.GONE
                frameGuideCard.visibility = View.INVISIBLE
                lottieOcrScan.visibility = View.GONE
                return
            }
        }
    }

    /**
     * 依動畫狀態旋轉卡片並顯示對應方向提示；STOP 時回到 OCR 模式（抗作弊模式下忽略）
     */
    fun rotateCard(state: AnimationState) {
        // STOP outside anti-fraud mode returns to OCR mode and hides the prompt and the card; in
        // anti-fraud mode STOP does nothing. Any other state clears isPass, enters anti-fraud
        // mode, picks the arrow and text for the direction, shows the card, takes the tall-screen
        // text backup if none exists, and starts the animation. The combined states run the
        // back-and-forth flipCard; single directions run rotateCardInternal by ±20°.
        Timber.d("[OCRView Animation] rotateCard() called - state=$state, startDelay=${0L}, isPass=$isPass")
        if (state == AnimationState.STOP) {
            Timber.d("[OCRView Animation] STOP - ignoring (used for StateFlow reset)")
            if (!antiFraudMode) {
                flipAnimator?.cancel()
                onOCRMode()
                fadeRotateIndicator()
                imgCard.visibility = View.GONE
            }
            return
        }
        isPass = false
        onAntiFraudMode()
        // Cancelling a running fade from fadeRotateIndicator also stops its end action, which
        // would otherwise set the prompt to GONE just after it is shown again; the alpha is then
        // put back to fully opaque.
        containerRotateIndicator.animate().cancel()
        containerRotateIndicator.alpha = 1f
        when (state) {
            AnimationState.TURN_UP_DOWN,
            AnimationState.TURN_LEFT_RIGHT -> {
                containerRotateIndicator.visibility = View.VISIBLE
                imgRotateDirectionLeft.visibility = View.GONE
                imgRotateDirectionRight.visibility = View.GONE
                txtRotateHint.setText(UiR.string.sdk_ocr_verify_fraud_rotateCard)
            }
            AnimationState.TURN_LEFT -> {
                containerRotateIndicator.visibility = View.VISIBLE
                imgRotateDirectionLeft.visibility = View.VISIBLE
                imgRotateDirectionRight.visibility = View.GONE
                imgRotateDirectionLeft.setImageResource(R.drawable.ic_rotate_arrow_left)
                // Each direction text falls back to a built-in string when the themed text is
                // missing.
                txtRotateHint.text = fraudScanHintText?.leftText ?: "向左翻轉"
            }
            AnimationState.TURN_RIGHT -> {
                containerRotateIndicator.visibility = View.VISIBLE
                imgRotateDirectionLeft.visibility = View.GONE
                imgRotateDirectionRight.visibility = View.VISIBLE
                imgRotateDirectionRight.setImageResource(R.drawable.ic_rotate_arrow_right)
                txtRotateHint.text = fraudScanHintText?.rightText ?: "向右翻轉"
            }
            AnimationState.TURN_UP -> {
                containerRotateIndicator.visibility = View.VISIBLE
                imgRotateDirectionLeft.visibility = View.VISIBLE
                imgRotateDirectionRight.visibility = View.GONE
                imgRotateDirectionLeft.setImageResource(R.drawable.ic_rotate_arrow_up)
                txtRotateHint.text = fraudScanHintText?.upText ?: "向上翻轉"
            }
            AnimationState.TURN_DOWN -> {
                containerRotateIndicator.visibility = View.VISIBLE
                imgRotateDirectionLeft.visibility = View.GONE
                imgRotateDirectionRight.visibility = View.VISIBLE
                imgRotateDirectionRight.setImageResource(R.drawable.ic_rotate_arrow_down)
                txtRotateHint.text = fraudScanHintText?.downText ?: "向下翻轉"
            }
            AnimationState.STOP -> {
                containerRotateIndicator.visibility = View.GONE
            }
        }
        imgCard.visibility = View.VISIBLE
        imgCard.alpha = 1f
        if (!textPositionsBackedUp) {
            enableTallScreenTextLayout()
        }
        // Left and right rotate about the Y axis, up and down about the X axis; left and down use
        // -20°, and right and up use 20°.
        when (state) {
            AnimationState.TURN_UP_DOWN -> {
                Timber.d("[OCRView Animation] Starting UP_DOWN combined flip animation")
                flipCard("rotationX")
            }
            AnimationState.TURN_LEFT_RIGHT -> {
                Timber.d("[OCRView Animation] Starting LEFT_RIGHT combined flip animation")
                flipCard("rotationY")
            }
            AnimationState.TURN_LEFT -> rotateCardInternal("rotationY", -20f, state)
            AnimationState.TURN_RIGHT -> rotateCardInternal("rotationY", 20f, state)
            AnimationState.TURN_UP -> rotateCardInternal("rotationX", 20f, state)
            AnimationState.TURN_DOWN -> rotateCardInternal("rotationX", -20f, state)
            AnimationState.STOP -> Unit
        }
    }

    /**
     * 來回翻轉卡片（正向→反向）；系統關閉動畫時改以無障礙播報提示
     */
    fun flipCard(property: String) {
        // Does nothing while isPass is true. Otherwise it drops any queued hide task and cancels
        // the previous animator. Unless the global animator duration scale is 0, it rocks the card
        // through 0 → 20 → 0 → -20 → 0 degrees on the given property over 1600 ms and plays that
        // twice. With animations turned off, it announces the rotate hint for accessibility and
        // calls onAnimationEnd at once instead.
        val startDelay = 0L
        if (isPass) return
        pendingHideRunnable?.let { runnable ->
            removeCallbacks(runnable)
            pendingRunnables.remove(runnable)
        }
        pendingHideRunnable = null
        flipAnimator?.cancel()
        // If the setting cannot be read, runCatching yields false and the animation plays.
        val reduceMotion = runCatching {
            Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1.0f) == 0f
        }.getOrDefault(false)
        if (!reduceMotion) {
            val card = imgCard
            // Scaling the camera distance by density keeps the 3D perspective similar across
            // screens; at a density of 3 the distance is 3000.
            card.cameraDistance = resources.displayMetrics.density * 1000f
            val keyframes = arrayOf(
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.25f, 20f),
                Keyframe.ofFloat(0.5f, 0f),
                Keyframe.ofFloat(0.75f, -20f),
                Keyframe.ofFloat(1f, 0f)
            )
            // A keyframe's interpolator shapes the interval that ends at that keyframe. Moving
            // away from 0 decelerates into each ±20 peak, and returning toward 0 accelerates out
            // of it.
            val easeOut = PathInterpolatorCompat.create(0f, 0f, 0.58f, 1f)
            val easeIn = PathInterpolatorCompat.create(0.42f, 0f, 1f, 1f)
            keyframes[1].interpolator = easeOut
            keyframes[2].interpolator = easeIn
            keyframes[3].interpolator = easeOut
            keyframes[4].interpolator = easeIn
            val holder = PropertyValuesHolder.ofKeyframe(property, *keyframes)
            val animator = ObjectAnimator.ofPropertyValuesHolder(card, holder)
            animator.duration = 1600L
            animator.startDelay = startDelay
            // One repeat plays the sequence twice, so a full flip takes 3200 ms.
            animator.repeatCount = 1
            animator.addListener(FlipAnimationListener(card, this, property, card))
            animator.start()
            flipAnimator = animator
            return
        }
        Timber.d("[OCRView Animation] Reduce-motion ON — skipping 3D flip, announcing instead")
        announceForAccessibility(context.getString(UiR.string.sdk_ocr_verify_fraud_rotateCard))
        onAnimationEnd?.invoke()
    }

    /**
     * 單向旋轉卡片至指定角度後回正
     */
    fun rotateCardInternal(property: String, to: Float, state: AnimationState) {
        // Blocked while isPass is true. Otherwise it clears a pending hide, cancels the previous
        // animator, invokes onAnimationStart, and tilts imgCard from 0 to the target and back to 0
        // on the given property over 1000 ms with deceleration, played twice.
        // CardAnimationListener receives this view for the handling at the end.
        val startDelay = 0L
        Timber.d("[OCRView Animation] rotateCard(internal) - property=$property, to=$to, anim=$state, isPass=$isPass")
        if (isPass) {
            Timber.w("[OCRView Animation] ❌ BLOCKED by isPass=true!")
            return
        }
        pendingHideRunnable?.let { runnable ->
            removeCallbacks(runnable)
            pendingRunnables.remove(runnable)
        }
        pendingHideRunnable = null
        flipAnimator?.cancel()
        Timber.d("[OCRView Animation] Canceled previous animation")
        onAnimationStart?.invoke()
        flipAnimator = ObjectAnimator.ofFloat(imgCard, property, 0f, to, 0f)
        flipAnimator?.apply {
            duration = 1000L
            this.startDelay = startDelay
            interpolator = DecelerateInterpolator()
            repeatCount = 1
            addListener(CardAnimationListener(this@OCRView))
            Timber.d("[OCRView Animation] ObjectAnimator created - duration=1000ms, repeatCount=1, starting now...")
            start()
            Timber.d("[OCRView Animation] ✅ ObjectAnimator.start() called successfully")
        }
    }

    init {
        // Inflating into this view with attach set to true is what lets the lazy findViewById
        // lookups find the children. setWillNotDraw(false) is needed because a ViewGroup skips
        // onDraw by default, and both the flash and the state dispatch live there.
        LayoutInflater.from(context).inflate(R.layout.view_ocr, this, true)
        setWillNotDraw(false)
    }

    /**
     * Main-thread scope used by updateCardRoi. A zero timestamp replaces it, and cleanup cancels
     * it; coroutines launched into a cancelled scope never run their body until a zero timestamp
     * creates a new scope.
     */
    private var coroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    companion object {
        // @JvmField exposes this as a plain static field to Java callers; it is shared by every
        // OCRView instance.
        @JvmField
        var sessionId = 0
    }

    /**
     * The guide frame's position and size in its parent's coordinates, captured once by onOCRMode.
     */
    data class FrameInfo(val x: Float, val y: Float, val width: Int, val height: Int)

    /**
     * Read by onStagePass, onDraw and updateCardRoi. Within this class it is only reset to false,
     * by onAntiFraudMode and resetCardVisuals.
     */
    internal var frameDetected: Boolean = false

    /**
     * 更新掃描框 ROI；frameTimestamp 為 0 時重新建立協程範圍
     */
    fun updateCardRoi(roi: FloatArray, frameTimestamp: Long) {
        // With a detected frame in anti-fraud mode, only successMode is switched off and the
        // colors are left. In every other case the scope goes back to the default colors.
        if (antiFraudMode && frameDetected) {
            scopeView.successMode = false
        } else {
            showDefaultScope()
        }
        // A zero timestamp starts a new sequence: the old scope is cancelled, so ROI updates still
        // queued from before are dropped.
        if (frameTimestamp == 0L) {
            coroutineScope.cancel()
            coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
        }
        // The launch is dispatched to the main thread, so the ROI is applied after this call
        // returns; with the tall-screen layout active, an overlap check follows the new ROI.
        coroutineScope.launch {
            scopeView.cardRoi = roi
            if (textPositionsBackedUp) {
                frameGuideCard.post { scheduleOverlapCheck() }
            }
        }
    }

    /**
     * 依 frameGuideCard 在畫面中的位置計算並套用 ROI
     */
    fun updateRoiFromFrameGuideCard() {
        // Converts the guide frame's bounds to fractions of this view's size and writes them as
        // four corners, clockwise from top-left. Example: in a 1080x2000 view, a frame at
        // 90,600,990,1172 gives left 0.083, top 0.3, right 0.917 and bottom 0.586. It returns
        // early while this view is unmeasured or the frame is still at 0,0,0,0.
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        if (viewWidth == 0f || viewHeight == 0f) {
            Timber.w("updateRoiFromFrameGuideCard: view size is 0, skip")
            return
        }
        val left = frameGuideCard.left.toFloat()
        val top = frameGuideCard.top.toFloat()
        val right = frameGuideCard.right.toFloat()
        val bottom = frameGuideCard.bottom.toFloat()
        if (left == 0f && top == 0f && right == 0f && bottom == 0f) {
            Timber.w("updateRoiFromFrameGuideCard: frame not laid out yet, skip")
            return
        }
        Timber.d("[ROI Debug - OCRView] updateRoiFromFrameGuideCard: view=${viewWidth}×${viewHeight}, frame=($left,$top,$right,$bottom)")
        val roiLeft = left / viewWidth
        val roiTop = top / viewHeight
        val roiRight = right / viewWidth
        val roiBottom = bottom / viewHeight
        val roi = floatArrayOf(
            roiLeft, roiTop,
            roiRight, roiTop,
            roiRight, roiBottom,
            roiLeft, roiBottom
        )
        Timber.d("updateRoiFromFrameGuideCard: ROI=${roi.joinToString()}")
        Timber.d("[ROI Debug - OCRView] updateRoiFromFrameGuideCard: (${roi[0]}, ${roi[1]}) -> (${roi[2]}, ${roi[3]}) -> (${roi[4]}, ${roi[5]}) -> (${roi[6]}, ${roi[7]})")
        Timber.d("[ROI Debug - OCRView] Width range: ${roi[0]} ~ ${roi[2]} = ${(roi[2] - roi[0]) * 100}% of view")
        scopeView.cardRoi = roi
    }

    /**
     * 淡出翻轉中的卡片並還原卡片與指引框狀態
     */
    fun dismissCardAnimation() {
        // Does nothing when no card animator exists. The listeners are removed first so cancelling
        // the animator does not trigger its end handling. After a 200 ms fade, the card is reset
        // to no rotation and full alpha and hidden, the guide frame is shown opaque, and the
        // prompt fades.
        val animator = flipAnimator ?: return
        val card = imgCard
        animator.removeAllListeners()
        card.animate().alpha(0f).setDuration(200L).withEndAction {
            animator.cancel()
            flipAnimator = null
            card.rotationX = 0f
            card.rotationY = 0f
            card.alpha = 1f
            imgCard.visibility = View.GONE
            frameGuideCard.alpha = 1f
            frameGuideCard.visibility = View.VISIBLE
            fadeRotateIndicator()
        }.start()
    }

    /**
     * 統一的卡片動畫清理
     */
    fun resetCardVisuals(deferVisibility: Boolean, animateAlpha: Boolean) {
        // Stops the property animations on the card and the guide frame, then hides the card and
        // removes its rotation. deferVisibility also resets the scope to the default colors and
        // clears frameDetected. animateAlpha chooses a 300 ms fade of the guide frame back to
        // opaque instead of an instant change.
        frameGuideCard.animate().cancel()
        imgCard.animate().cancel()
        imgCard.visibility = View.GONE
        imgCard.rotationX = 0f
        imgCard.rotationY = 0f
        if (deferVisibility) {
            // 清除 scopeView 偵測狀態並套用預設顏色
            scopeView.successMode = false
            scopeView.setFrameColorAndOpacity(defaultScanFrameColor, defaultScanFrameOpacity)
            frameDetected = false
        }
        if (animateAlpha) {
            frameGuideCard.animate().alpha(1f).setDuration(300).start()
        } else {
            frameGuideCard.alpha = 1f
        }
    }

    /**
     * Sets the view's aspect ratio from the card type and its width to the ROI's width fraction
     * times this view's current width. Example: an ROI from x 0.1 to x 0.9 in a 1080 px wide view
     * gives 864 px. Before this view is laid out, its width is 0, so the target is 0, which
     * ConstraintLayout treats as match-constraint.
     */
    fun assignCardFrame(view: View, type: Card) {
        val layoutParams = view.layoutParams as LayoutParams
        layoutParams.dimensionRatio = when (type) {
            is TWID, is TWHealthCard -> "85:54"
            is TWDriverLicense -> "85:60"
            is PassportCard -> "124:87"
            is ResidentCard -> "85:60"
            else -> "85:54"
        }
        // 計算寬度佔 view 比例，使 frameGuideCard 尺寸對應 ROI 區域
        val roi = type.cardRoi
        val roiWidthRatio = roi[2] - roi[0]
        val targetWidth = (width * roiWidthRatio).toInt()
        Timber.d("[ROI Debug - OCRView] assignCardFrame: card.getCardRoi() = ${roi.joinToString()}, ratio = $roiWidthRatio")
        Timber.d("[ROI Debug - OCRView] assignCardFrame: setting width = $targetWidth (view.width = $width)")
        layoutParams.width = targetWidth
        view.layoutParams = layoutParams
    }

    /**
     * Returns at once in anti-fraud mode. Otherwise it loads the card's composition
     * asynchronously; when the composition arrives, playback restarts from progress 0, the line is
     * made visible, and invalidate lets onDraw check again whether it should stay shown (onDraw
     * hides it in thickness mode). A load failure is only logged, leaving the previous composition
     * and visibility in place.
     */
    fun initializeScanAnimation() {

        Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
        Timber.tag("🟢SCAN_ANIM").d("initializeScanAnimation() called")
        Timber.tag("🟢SCAN_ANIM").d("  ocrCardType: ${ocrCardType::class.java.simpleName}")
        Timber.tag("🟢SCAN_ANIM").d("  isAntiFraudMode: $antiFraudMode")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.visibility=${lottieOcrScan.visibility}")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.isAnimating=${lottieOcrScan.isAnimating}")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.progress=${lottieOcrScan.progress}")

        if (antiFraudMode) {
            Timber.tag("🟢SCAN_ANIM").w("  ⚠️ Still in AntiFraud mode, SKIPPING animation initialization")
            Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
            return
        }

        val lottieSrc = when (ocrCardType) {
            is TWID            -> R.raw.scan_line_tw_id_v5
            is TWHealthCard    -> R.raw.scan_line_tw_health_v4
            is TWDriverLicense -> R.raw.scan_line_tw_license_v4
            is PassportCard    -> R.raw.scan_line_passport_v4
            is ResidentCard    -> R.raw.scan_line_passport_v4
            // Fall back to the ID card scanner line for other card types.
            else                 -> R.raw.scan_line_tw_id_v5
        }

        Timber.tag("🟢SCAN_ANIM").d("  ➜ Loading animation resource: $lottieSrc")

        LottieCompositionFactory
            .fromRawRes(context, lottieSrc)
            .addListener { composition ->
                lottieOcrScan.setComposition(composition)
                Timber.tag("🟢SCAN_ANIM").d("  ✓ Composition set")
                lottieOcrScan.setProgress(0f)
                lottieOcrScan.playAnimation()
                Timber.tag("🟢SCAN_ANIM").d("  ✓ Animation started (progress reset to 0)")
                // 進入 OCR 模式後顯示掃描動畫
                lottieOcrScan.visibility = View.VISIBLE
                Timber.tag("🟢SCAN_ANIM").d("  ✓ Visibility set to VISIBLE")
                invalidate() // 觸發 onDraw 重新評估掃描動畫顯示狀態
                Timber.tag("🟢SCAN_ANIM").d("  ✓ invalidate() called to trigger redraw")
                Timber.tag("🟢SCAN_ANIM").d("  After: lottieOcrScan.visibility=${lottieOcrScan.visibility}")
                Timber.tag("🟢SCAN_ANIM").d("  After: lottieOcrScan.isAnimating=${lottieOcrScan.isAnimating}")
                Timber.tag("🟢SCAN_ANIM").d("  After: lottieOcrScan.progress=${lottieOcrScan.progress}")
                Timber.tag("🟢SCAN_ANIM").d("  ✅ Scan animation initialized and started")
            }
            .addFailureListener {
                Timber.tag("🟢SCAN_ANIM").w("  ❌ Failed to load scan animation composition")
            }

        Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
    }

    /**
     * 重置為偵測狀態
     */
    fun resetDetectState() {
        // Takes the screen from the result page back to detection: DetectCard state, scan views
        // and close button visible, thickness frame and result panel hidden. The ROI is recomputed
        // from the guide frame in a posted task so that it runs after the work already queued on
        // the UI thread.
        txtOcrHintDesc.visibility = View.VISIBLE
        scanState = DetectionState.DetectCard
        btnClose.visibility = View.VISIBLE
        scopeView.visibility = View.VISIBLE
        frameGuideCard.visibility = View.VISIBLE
        thicknessFrame.visibility = View.GONE
        completePage = false
        resultContainer.visibility = View.GONE
        invalidate()
        frameGuideCard.post { updateRoiFromFrameGuideCard() }
    }

    /**
     * 回到偵測狀態並清除進行中的卡片動畫
     */
    fun resumeDetection() {
        // Unlike resetDetectState, this leaves the thickness frame and result panel as they are,
        // and it also cancels the card animation and drops both animation callbacks.
        txtOcrHintDesc.visibility = View.VISIBLE
        btnClose.visibility = View.VISIBLE
        scanState = DetectionState.DetectCard
        scopeView.visibility = View.VISIBLE
        frameGuideCard.visibility = View.VISIBLE
        completePage = false
        flipAnimator?.cancel()
        flipAnimator = null
        onAnimationStart = null
        onAnimationEnd = null
        imgCard.visibility = View.GONE
        fadeRotateIndicator()
    }

    /**
     * 隱藏所有掃描相關的 UI 元件。
     */
    fun hideAllScanViews() {
        frameGuideCard.visibility = View.GONE
        scopeView.visibility = View.GONE
        lottieOcrScan.visibility = View.GONE
    }

    /**
     * 淡出並隱藏旋轉指示器。
     */
    fun fadeRotateIndicator() {
        // Acts only on a visible indicator. It fades out over 200 ms, then sets the indicator to
        // GONE and restores alpha to 1 so the next showing starts opaque. The end action does not
        // run if the fade is cancelled, as rotateCard does.
        if (containerRotateIndicator.visibility == View.VISIBLE) {
            containerRotateIndicator.animate().cancel()
            containerRotateIndicator.animate().alpha(0f).setDuration(200).withEndAction {
                containerRotateIndicator.visibility = View.GONE
                containerRotateIndicator.alpha = 1f
            }.start()
        }
        return
    }

    /**
     * 取消先前排程的隱藏動作，並立即排程隱藏卡片圖與旋轉指示器
     */
    fun scheduleHideCard() {
        // Replaces any earlier queued hide with a new one. A zero delay still runs it on a later
        // turn of the UI thread, not inline, and flipCard and rotateCardInternal remove it if they
        // start first.
        pendingHideRunnable?.let { runnable ->
            removeCallbacks(runnable)
            pendingRunnables.remove(runnable)
        }
        pendingHideRunnable = null
        val runnable = Runnable {
            imgCard.visibility = View.GONE
            fadeRotateIndicator()
        }
        pendingHideRunnable = runnable
        pendingRunnables.add(runnable)
        postDelayed(runnable, 0L)
    }

    /**
     * Set once by onOCRMode after layout; null until then.
     */
    private var frameInfo: FrameInfo? = null

    /**
     * 清除指導卡片內容
     */
    fun clearGuideCard() {
        // Removes whatever showTextInGuideCard or showSvgInGuideCard placed in the guide frame and
        // hides the thickness frame.
        frameGuideCard.removeAllViews()
        thicknessFrame.visibility = View.GONE
    }

    /**
     * 顯示預設狀態掃描框
     */
    fun showDefaultScope() {
        scopeView.successMode = false
        scopeView.setFrameColorAndOpacity(defaultScanFrameColor, defaultScanFrameOpacity)
    }

    /**
     * 應用成功狀態掃描框
     */
    fun applySuccessScope() {
        // Does nothing when success coloring is disabled. Otherwise the color is applied before
        // successMode is switched on.
        if (!successScanFrameColorEnable) {
            return
        }
        scopeView.setFrameColorAndOpacity(successScanFrameColor, successScanFrameOpacity)
        scopeView.successMode = true
    }

    /**
     * Builds a rectangle drawable: a null color gives black, a null opacity gives full opacity,
     * and a null radius gives square corners. The opacity replaces the color's own alpha, so 0.6
     * gives 153, and the radius goes through getDp. A malformed color string makes
     * Color.parseColor throw IllegalArgumentException.
     */
    fun createRoundedBackground(
        backgroundColor: String?, cornerRadius: Int?, opacity: Float?
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // 解析背景顏色，預設為黑色
            val baseColor = if (backgroundColor != null) {
                Color.parseColor(backgroundColor)
            } else {
                Color.BLACK
            }
            // 應用透明度 (opacity 範圍 0.0-1.0，轉換為 0-255)
            val alpha = ((opacity ?: 1.0f) * 255).toInt()
            val colorWithOpacity = Color.argb(
                alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)
            )
            setColor(colorWithOpacity)
            this.cornerRadius = (cornerRadius ?: 0).getDp().toFloat()

        }
    }

    fun applyUiOptions(themeConfig: GetOptionResponse?) {
        // Each optional section of the theme response is applied only where a field is present,
        // and layout defaults remain otherwise. The hint section styles txtTips; fraudScanHintText
        // styles the rotation prompt and is kept for its direction texts; titleOneDarkMode styles
        // and places the hint description; titleOne styles the result title. Nothing here catches
        // the exception Color.parseColor throws on a malformed color.
        if (themeConfig == null) {
            Timber.w("⚠️ [OCRView] UI theme config is null, using default values")
            return
        }

        themeConfig.hint?.let { hint ->
            // 顏色
            hint.textColor?.let {
                txtTips.setTextColor(Color.parseColor(it))
            }
            // 字體大小
            hint.fontSize?.let {
                // The size is truncated to a whole number and set in sp, so 14.5 becomes 14 sp.
                txtTips.textSize = it.toInt().toFloat()
            }
            // 字重
            hint.textWeight?.let {
                // The default typefaces used here offer only plain and bold, so medium is shown as
                // bold.
                txtTips.typeface = when (it.lowercase()) {
                    "bold" -> Typeface.DEFAULT_BOLD
                    "medium" -> Typeface.DEFAULT_BOLD // Android 無 medium，使用 bold 替代
                    else -> Typeface.DEFAULT
                }
            }
            // 透明度
            hint.opacity?.let {
                // The opacity sets the whole view's alpha and is also used for the background's
                // alpha below, so a background drawn this way is dimmed twice; 0.5 on both shows
                // it at about 25%.
                txtTips.alpha = it.toFloat()
            }
            // 背景顏色、圓角和透明度
            if (hint.backgroundColor != null || hint.cornerRadius != null) {
                txtTips.background = createRoundedBackground(
                    hint.backgroundColor, hint.cornerRadius, hint.opacity
                )
            }

            // 位置 (hint 的 direction 欄位控制 txtTips 位置)
            hint.direction?.let {
                // Only "top", in any case, places the tips above the frame; any other value places
                // them below.
                setTipsPosition(it.lowercase() == "top")
            }
        }

        themeConfig.fraudScanHintText?.let { opt ->
            txtRotateHint.apply {
                opt.textColor?.let {
                    setTextColor(Color.parseColor(it))
                }
                opt.fontSize?.let { textSize = it.toInt().toFloat() }

                opt.textWeight?.let {
                    typeface = when (it.lowercase()) {
                        "bold"   -> Typeface.DEFAULT_BOLD
                        "medium" -> Typeface.DEFAULT_BOLD
                        else     -> Typeface.DEFAULT
                    }
                }
            }
            containerRotateIndicator.apply {
                // Wrapping the width makes the prompt's background fit its text. The background
                // uses backgroundOpacity, which is separate from the text style.
                layoutParams.width = LayoutParams.WRAP_CONTENT
                if (opt.backgroundColor != null || opt.cornerRadius != null || opt.backgroundOpacity != null) {
                    background = createRoundedBackground(
                        opt.backgroundColor, opt.cornerRadius, opt.backgroundOpacity
                    )
                }
                requestLayout()
            }
            // 儲存引用以供方向動畫時動態修改文字
            fraudScanHintText = opt
        }

        themeConfig.titleOneDarkMode?.let { titleStyle ->
            // 儲存 titleOneDarkMode 實例以供後續更新位置
            titleOneDarkModeStyle = titleStyle
            titleStyle.text?.let {
                txtOcrHintDesc.text = it
            }

            titleStyle.textColor?.let {
                txtOcrHintDesc.setTextColor(Color.parseColor(it))
            }
            titleStyle.fontSize?.let {
                txtOcrHintDesc.textSize = it.toInt().toFloat()
            }
            // 字重
            titleStyle.textWeight?.let {
                txtOcrHintDesc.typeface = when (it.lowercase()) {
                    "bold" -> Typeface.DEFAULT_BOLD
                    "medium" -> Typeface.DEFAULT_BOLD // Android 無 medium，使用 bold 替代
                    else -> Typeface.DEFAULT
                }
            }
            // 位置
            titleStyle.direction?.let {
                // Only "bottom", in any case, places the hint below the frame; any other value
                // places it above.
                setHintPosition(it.lowercase() == "bottom", titleStyle.fontSize?.toFloat())
            }
        }
        themeConfig.titleOne?.let { titleStyle ->
            titleOneStyle = titleStyle
            // 結果頁大標(卡片名稱)樣式
            titleStyle.textColor?.let {
                txtResultTitle.setTextColor(Color.parseColor(it))
            }
            titleStyle.fontSize?.let {
                txtResultTitle.textSize = it.toInt().toFloat()
            }
            titleStyle.textWeight?.let {
                txtResultTitle.typeface = when (it.lowercase()) {
                    "bold" -> Typeface.DEFAULT_BOLD
                    "medium" -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }
            }
        }
    }

    /**
     * 設置 txtOcrHintDesc 位置（頂部或底部）
     */
    fun setHintPosition(isBottom: Boolean, fontSize: Float?) {
        // Below the frame, the hint gets a 6 getDp gap and 18 sp by default; above it, a 16 getDp
        // gap and 20 sp by default. A given font size overrides either default.
        val layoutParams = txtOcrHintDesc.layoutParams as LayoutParams

        if (isBottom) {
            // 底部：在 frameGuideCard 下方
            layoutParams.topToBottom = R.id.frame_guide_card_reference
            layoutParams.bottomToTop = -1
            layoutParams.topMargin = 6.getDp()
            layoutParams.bottomMargin = 0
            txtOcrHintDesc.textSize = (fontSize ?: 18f)
        } else {
            // 頂部：在 frameGuideCard 上方
            layoutParams.bottomToTop = R.id.frame_guide_card_reference
            layoutParams.topToBottom = -1
            layoutParams.bottomMargin = 16.getDp()
            layoutParams.topMargin = 0
            txtOcrHintDesc.textSize = (fontSize ?: 20f)
        }

        txtOcrHintDesc.layoutParams = layoutParams
        txtOcrHintDesc.requestLayout()
    }

    fun showTipsHint(hint: String?, animated: Boolean) {
        // A null hint is shown as an empty string; the animated flag is passed on to showHint
        // unchanged.
        txtTips.showHint(hint ?: "", animated)
    }

    /**
     * Replaces the guide frame's children with one centered, full-size text view. fontSize is set
     * in sp, opacity is the view's alpha, and the weight string maps as in applyUiOptions.
     */
    fun showTextInGuideCard(
        content: String,
        textColor: Int,
        opacity: Float,
        fontSize: Float,
        weight: String,
    ) {

        // 移除之前的全部視圖
        if (frameGuideCard.childCount > 0) {
            frameGuideCard.removeAllViews()
        }

        // 創建文字視圖
        val textView = AppCompatTextView(context).apply {
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )

            layoutParams = params
            alpha = opacity
            this.gravity = android.view.Gravity.CENTER
            text = content
            setTextColor(textColor)
            textSize = fontSize
        }

        frameGuideCard.addView(textView)
        textView.typeface = when (weight.lowercase()) {
            "bold" -> Typeface.DEFAULT_BOLD
            "medium" -> Typeface.DEFAULT_BOLD // Android 無 medium，使用 bold 替代
            else -> Typeface.DEFAULT
        }
    }

    /**
     * 將 Base64 SVG 依提示顏色與透明度繪製到指引框
     */
    fun showSvgInGuideCard(content: String, color: String?, opacity: Float) {
        // Decodes the Base64 text as UTF-8 SVG, renders it at the document's own size, and redraws
        // it through a SRC_IN filter with the opacity as paint alpha. The result replaces the
        // guide frame's content. Empty content returns before touching existing children. A
        // malformed color throws before the try. Decode, parse or bitmap-size errors are printed
        // and leave the frame empty, because the old children were already removed.
        if (content.isEmpty()) return
        if (frameGuideCard.childCount > 0) {
            frameGuideCard.removeAllViews()
        }
        cardHintColor = Color.parseColor(color ?: "#FFFFFF")
        cardHintOpacity = opacity
        val imageView = AppCompatImageView(context)
        imageView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        try {
            val bytes = Base64.decode(content, Base64.DEFAULT)
            val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))
            val bitmap = Bitmap.createBitmap(
                svg.documentWidth.toInt(), svg.documentHeight.toInt(), Bitmap.Config.ARGB_8888
            )
            svg.renderToCanvas(Canvas(bitmap))
            val tintedBitmap = Bitmap.createBitmap(
                bitmap.width, bitmap.height, bitmap.config ?: Bitmap.Config.ARGB_8888
            )
            val paint = Paint().apply {
                // SRC_IN keeps only the shape's alpha and replaces its color, so every opaque path
                // takes cardHintColor; an opacity of 0.5 then draws at an alpha of 127.
                colorFilter = PorterDuffColorFilter(cardHintColor, PorterDuff.Mode.SRC_IN)
                alpha = (cardHintOpacity * 255).toInt()
            }
            Canvas(tintedBitmap).drawBitmap(bitmap, 0f, 0f, paint)
            imageView.setImageBitmap(tintedBitmap)
            frameGuideCard.addView(imageView)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: SVGParseException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * 將 Base64 SVG 轉為點陣圖，交由掃描框監聽器放入厚度框
     */
    fun showSvgInThicknessFrame(content: String, color: String?, opacity: Float) {
        // Uses the same decoding and rendering as the guide card, but without tinting. The
        // untinted bitmap, the inflated guide layout and its image view are handed to a
        // CardImageCropper, which is registered as scopeView's listener only when rendering
        // succeeds.
        if (content.isEmpty()) return
        if (thicknessFrame.childCount > 0) {
            thicknessFrame.removeAllViews()
        }
        cardHintColor = Color.parseColor(color ?: "#FFFFFF")
        cardHintOpacity = opacity
        val guideView = LayoutInflater.from(context).inflate(R.layout.frame_guide_card_layout, null, false)
        val guideImage = guideView.findViewById<AppCompatImageView>(R.id.frame_guide_card)
        try {
            val bytes = Base64.decode(content, Base64.DEFAULT)
            val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))
            val bitmap = Bitmap.createBitmap(
                svg.documentWidth.toInt(), svg.documentHeight.toInt(), Bitmap.Config.ARGB_8888
            )
            svg.renderToCanvas(Canvas(bitmap))
            scopeView.setOCRCardScopeViewListener(CardImageCropper(bitmap, guideImage, guideView, this))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: SVGParseException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * 記憶體吃緊時釋放動畫殘留
     */
    fun releaseAnimationResidue() {
        // Cancels and drops the card animator, fades the prompt and hides the card; tasks, the
        // scope and text positions are left to cleanup.
        Timber.d("[OCRView] releaseAnimationResidue() — memory pressure cleanup")
        flipAnimator?.cancel()
        flipAnimator = null
        fadeRotateIndicator()
        imgCard.visibility = View.GONE
    }

    fun cleanup() {
        // Track all frame-delayed runnables so removeCallbacks covers scopeView/rootView too
        pendingRunnables.forEach { task ->
            removeCallbacks(task)
            rootView.removeCallbacks(task)
            scopeView.removeCallbacks(task)
        }
        pendingRunnables.clear()

        // Unique pending hide runnable
        pendingHideRunnable?.let { runnable ->
            this.removeCallbacks(runnable)
            pendingRunnables.remove(runnable)
        }
        pendingHideRunnable = null

        // Release scope
        coroutineScope.cancel()

        // Cancel flip animation
        flipAnimator?.cancel()
        flipAnimator = null

        // Clean residual states
        fadeRotateIndicator()
        imgCard.visibility = View.GONE

        restoreTextPositions()
        onAnimationStart = null
        onAnimationEnd = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cleanup runs after super on every detach; a view attached again keeps the cancelled
        // coroutine scope until updateCardRoi receives a zero timestamp.
        cleanup()
    }

    /**
     * 依正反面設定結果頁標題
     */
    fun setResultTitleForSide(isFront: Boolean) {
        // Without a titleOne style the title is left unchanged. Otherwise the front or back text
        // is used, falling back to resultTitle when that side's text is null.
        val style = titleOneStyle ?: return
        val text = if (isFront) (style.frontText ?: resultTitle) else (style.backText ?: resultTitle)
        txtResultTitle.text = text
    }

    fun showResultImage(bitmap: Bitmap?, isThicknessFlow: Boolean) {
        // 隱藏頂部提示文字
        txtOcrHintDesc.visibility = View.GONE

        // 開始閃光效果
        flashStartTime = System.currentTimeMillis()
        flashAlpha = 1.0f
        scanState = DetectionState.IDCardFlashLightEffect

        resultContainer.visibility = View.VISIBLE
        completePage = true
        btnClose.visibility = View.GONE

        imgOcrResult.setImageBitmap(bitmap)
        val frameLayoutParams = frameResult.layoutParams as LayoutParams
        val containerSheetLayoutParams = containerBottomSheet.layoutParams as LayoutParams
        if (isThicknessFlow) {
            // 厚度偵測：固定比例並加上內距
            frameLayoutParams.dimensionRatio = "17:11"
            frameLayoutParams.height = 0
            val padding = 8.getDp()
            frameResult.setPadding(padding, padding, padding, padding)
            containerSheetLayoutParams.height = LayoutParams.WRAP_CONTENT
            imgOcrResult.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            // 結果容器高度設為螢幕高度的 50%
            val screenHeight = resources.displayMetrics.heightPixels
            val targetHeight = (screenHeight * 0.5).toInt()
            frameLayoutParams.dimensionRatio = null
            frameLayoutParams.height = targetHeight
            frameResult.setPadding(0, 0, 0, 0)
            containerSheetLayoutParams.height = LayoutParams.WRAP_CONTENT
            imgOcrResult.scaleType = ImageView.ScaleType.CENTER
        }
    }
}
