/*
 * Hosts the OCR capture screen: it inflates view_ocr into itself and switches its children between
 * card detection, anti-fraud flip guidance, a thickness check and a result sheet with a white
 * flash. The mode flags antiFraudMode, isThicknessFlow and frameDetected, together with scanState,
 * decide what is shown, and onDraw reads scanState on every draw to set the visibility of
 * scopeView, the guide card and the Lottie scan line. Setting ocrCardType resizes the guide frames
 * for that card, loads its scan animation and, after the next layout, sends the frame's normalized
 * rectangle to scopeView as the ROI. rotateCard enters anti-fraud mode and swings imgCard, and
 * onOCRMode leaves it again and restarts the scan animation. Delayed runnables, the rotation
 * animator and the coroutine scope are tracked in fields so that onDetachedFromWindow can cancel
 * them.
 */
package com.solsato.lib.ocr.ui.view

import android.animation.Animator
import android.animation.ObjectAnimator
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
import android.util.AttributeSet
import android.util.Base64
import android.view.Gravity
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
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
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
import com.solsato.lib.ocr.ui.data.model.ScanState
import com.solsato.lib.ocr.utils.IOCRViewInfo
import com.solsato.lib.ui.common.showHint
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

/**
 * OCR 掃描主視圖
 * 管理卡片框架、掃描動畫、狀態如反欺詐模式、厚度模式與插件控制。
 * 透過 ScanState 狀態機管理不同掃描階段的 UI 呈現。
 */
class OCRView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IOCRViewInfo {

    /**
     * Set to true by onAntiFraudMode and set back to false only by onOCRMode. While it is true,
     * the ocrCardType setter and initializeScanAnimation load no Lottie, and onDraw keeps the scan
     * line hidden and colors the frame from the uiOption scanFrame config.
     */
    internal var antiFraudMode = false
    /**
     * Written only by setThicknessMode. While it is true, onDraw's DetectCard branch keeps the
     * scan animation GONE even in OCR mode.
     */
    private var isThicknessFlow = false
    /**
     * Written from outside this class; onAntiFraudMode clears it only when anti-fraud mode is
     * first entered. While it is true, onDraw skips the undetected color, onStagePass does not
     * fall back to the default color, and updateCardRoi keeps the frame's current color.
     */
    internal var frameDetected = false

    /**
     * These lazy lookups run on first access, which comes after init has inflated view_ocr. An id
     * missing from that layout makes findViewById return null, which throws when assigned to these
     * non-null types.
     */
    private val frameGuideCard: FrameLayout by lazy { findViewById(R.id.frame_guide_card) }
    /**
     * Gets the same aspect ratio and width as frameGuideCard in applyCardAspectRatio. The tips and
     * hint text anchor their constraints to this view, not to frameGuideCard.
     */
    private val frameGuideCardReference: View by lazy { findViewById(R.id.frame_guide_card_reference) }

    /**
     * 保存 OCR guide card 的原始資訊
     */
    private var frameInfo: FrameInfo? = null

    /**
     * True from enableHintAvoidance until restoreHintPositions. This flag gates both the overlap
     * checks and the restore, so the backups below are taken once and restored once.
     */
    private var hintAdjusted = false
    /**
     * Holds the margins and anchors captured before any tall-screen padding or overlap push.
     * Restoring them undoes every margin increase made since.
     */
    private var hintBackup: TextPositionBackup? = null
    private var tipsBackup: TextPositionBackup? = null

    /**
     * Shown only while thickness mode is on. showDetectCardState and clearCardViews hide it again.
     */
    private val thicknessFrame: FrameLayout by lazy { findViewById(R.id.thickness_frame) }
    val lottieOcrScan: LottieAnimationView by lazy { findViewById(R.id.lottie_ocr_scan) }
    val txtOcrHintDesc: AppCompatTextView by lazy { findViewById(R.id.txt_ocr_hint_desc) }

    // 動畫開始和結束回呼
    var onAnimationStart: (() -> Unit)? = null
    /**
     * onAnimationStart is invoked by animateCardRotation just before each flip starts.
     * releaseResources sets both callbacks to null on detach.
     */
    var onAnimationEnd: (() -> Unit)? = null

    /**
     * The success badge, faded in by onPluginPass and faded out by playSuccessFadeOut 2000 ms
     * after the fade-in ends.
     */
    private val linearOcrSuccess: LinearLayout by lazy { findViewById(R.id.ll_ocr_success) }
    private val imgOcrSuccessIcon: AppCompatImageView by lazy { findViewById(R.id.img_ocr_success_icon) }
    private val imgOcrResult: AppCompatImageView by lazy { findViewById(R.id.img_ocr_result) }
    private val txtTips: AppCompatTextView by lazy { findViewById(R.id.txt_ocr_tips) }
    /**
     * The card picture that the flip animations rotate. hideCardAndIndicator and a STOP state in
     * OCR mode hide it.
     */
    private val imgCard: ImageView by lazy { findViewById(R.id.img_ocr_guide_card) }
    val btnClose: AppCompatImageButton by lazy { findViewById(R.id.btn_close) }

    // 反欺詐：左/右/上/下翻轉提示專用 view（與一般 hint txtOcrHintDesc 區分）
    private val containerRotateIndicator: LinearLayout by lazy { findViewById(R.id.container_rotate_indicator) }
    /**
     * rotateCard reuses the left image for the up arrow and the right image for the down arrow, so
     * at most one of the two is visible.
     */
    private val imgRotateDirectionLeft: AppCompatImageView by lazy { findViewById(R.id.img_rotate_direction_left) }
    private val imgRotateDirectionRight: AppCompatImageView by lazy { findViewById(R.id.img_rotate_direction_right) }
    private val txtRotateHint: AppCompatTextView by lazy { findViewById(R.id.txt_rotate_hint) }

    val txtOcrStatement: AppCompatTextView by lazy { findViewById(R.id.txt_ocr_statement) }
    val btnRedo: AppCompatButton by lazy { findViewById(R.id.btn_ocr_redo) }
    val btnDone: AppCompatButton by lazy { findViewById(R.id.btn_ocr_done) }
    val resultContainer: View by lazy { findViewById(R.id.container_ocr_result_option) }
    /**
     * Its dimension ratio, height and padding are rewritten by showResultImage depending on
     * showCardFrame.
     */
    private val frameResult: FrameLayout by lazy { findViewById(R.id.container_ocr_card) }
    private val containerBottomSheet: ConstraintLayout by lazy { findViewById(R.id.container_ocr_result_bottom_sheet) }
    val txtResultTitle: AppCompatTextView by lazy { findViewById(R.id.txt_ocr_result_option_title) }
    /**
     * Draws the scan frame from the ROI passed to setCardRoi, and takes its frame color from
     * updateFrameColor.
     */
    private val scopeView: OCRCardScopeView by lazy { findViewById(R.id.v_ocr_scope) }

    /**
     * OCR 辨識圖像球按鈕，由 [setCameraBtnShow] 控制顯示
     */
    val cameraBtn: AppCompatImageView by lazy { findViewById(R.id.ocr_camera_btn) }

    /**
     * onDraw branches on this value: DetectCard shows the scanning UI, IDCardFlashLightEffect
     * draws the flash and then moves to ShowCard, and every other value hides the scope, the guide
     * card and the animation. Assigning it does not invalidate the view by itself.
     */
    private var scanState: ScanState = ScanState.None
    /**
     * The one active flip animator. It is cancelled before a new flip starts, on plugin pass, on
     * STOP in OCR mode and on detach.
     */
    private var rotateAnimator: ObjectAnimator? = null
    /**
     * Set to true by onPluginPass. rotateCard clears it for every state other than STOP before it
     * calls animateCardRotation.
     */
    private var isPass = false
    /**
     * Collects runnables posted on this view or on scopeView. releaseResources removes each of
     * them from this view, the root view and scopeView, and then clears the list.
     */
    private val pendingRunnables = mutableListOf<Runnable>()

    /**
     * Each of these setters invalidates, so the next onDraw in DetectCard OCR mode passes the new
     * default color to scopeView.
     */
    var defaultScanFrameColor: Int = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    /**
     * When this is false, onPluginPass returns before showing the success badge and
     * showSuccessScope leaves the frame color unchanged.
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

    /**
     * The opacity values are passed unchanged to scopeView.updateFrameColor, together with the
     * matching color.
     */
    var defaultScanFrameOpacity: Float = 1f
        set(value) {
            field = value
            invalidate()
        }

    var successScanFrameOpacity: Float = 1f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Hint 顏色
     */
    var cardHintColor: Int = Color.WHITE
        set(value) {
            // showGuideCardSvg and showThicknessSvgCard overwrite this value from their hex
            // argument just before they use it.
            field = value
            invalidate()
        }

    /**
     * Hint 透明度
     */
    var cardHintOpacity: Float = 1f
        set(value) {
            // showGuideCardSvg uses this as the paint alpha via opacity*255, so 0.5 gives 127.
            field = value
            invalidate()
        }

    var ocrCardType: Card = TWID()
        set(value) {
            Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
            Timber.tag("🟢SCAN_ANIM").d("ocrCardType setter called")
            Timber.tag("🟢SCAN_ANIM").d("  cardType: ${value::class.java.simpleName}")
            Timber.tag("🟢SCAN_ANIM").d("  isAntiFraudMode: $antiFraudMode")
            Timber.tag("🟢SCAN_ANIM")
                .d("  lottieOcrScan.visibility: ${lottieOcrScan.visibility} (VISIBLE=0, INVISIBLE=4, GONE=8)")
            Timber.tag("🟢SCAN_ANIM").d("  lottieOcrScan.isAnimating: ${lottieOcrScan.isAnimating}")

            // The field is assigned before anything else, so initializeScanAnimation and any other
            // later reader see the new card type.
            field = value
            // All three views take their ratio and width from the current width of this view.
            // Before the first layout that width is 0, so the frames get a width of 0.
            applyCardAspectRatio(frameGuideCard, value)
            applyCardAspectRatio(lottieOcrScan, value)
            applyCardAspectRatio(frameGuideCardReference, value)

            // A one-shot listener that removes itself on its first callback. It computes the ROI
            // once, after the layout that applies the new ratio and width.
            frameGuideCard.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    frameGuideCard.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateRoiFromFrameGuideCard()
                }
            })

            // 掃描動畫僅在 OCR 模式下初始化，反欺詐模式下跳過
            if (!antiFraudMode) {
                // In anti-fraud mode no composition is loaded here. onOCRMode later loads one
                // through initializeScanAnimation.
                Timber.tag("🟢SCAN_ANIM").d("  ➜ Loading animation (non-antifraud mode)")
                val context = this@OCRView.context
                // Resident cards share the passport animation and unknown card types use the ID
                // card one. initializeScanAnimation repeats this mapping, so a change here must be
                // made there too.
                val lottieRes = when (value) {
                    is TWID -> R.raw.scan_line_tw_id_v5
                    is TWHealthCard -> R.raw.scan_line_tw_health_v4
                    is TWDriverLicense -> R.raw.scan_line_tw_license_v4
                    is PassportCard -> R.raw.scan_line_passport_v4
                    is ResidentCard -> R.raw.scan_line_passport_v4
                    else -> R.raw.scan_line_tw_id_v5
                }
                // This path only sets the composition and resumes it, with no failure listener.
                // initializeScanAnimation instead restarts from progress 0 and makes the view
                // visible.
                LottieCompositionFactory
                    .fromRawRes(context, lottieRes)
                    .addListener { composition ->
                        onScanCompositionLoaded(composition)
                    }
            } else {
                Timber.tag("🟢SCAN_ANIM").d("  ✗ Skipped loading animation (antifraud mode)")
            }

            Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
        }

    override var title: String = ""

    /**
     * 卡片掃描的文字說明
     */
    override var desc: String = ""
        set(value) {
            // Each time the text is set, the hint is repositioned when a titleOneDarkMode
            // direction is stored. applyHintTextPosition writes absolute margins, so any margins
            // added by enableHintAvoidance or resolveHintOverlap are discarded.
            field = value
            txtOcrHintDesc.text = value

            // 若 titleOneDarkMode 有設定 direction，依其調整位置與字級
            val darkModeConfig = titleOneDarkStyle
            val direction = darkModeConfig?.direction
            if (darkModeConfig != null && direction != null) {
                applyHintTextPosition(
                    isBottom = direction.lowercase() == "bottom",
                    fontSize = darkModeConfig.fontSize?.toFloat()
                )
            }
        }

    override var hint: String = ""
        set(value) {
            field = value
            // Shows the new tips text without animation; a null value is impossible here, and an
            // empty string is passed on as is.
            showTipsHint(value, false)
        }

    /**
     * 正反面辨識結果 bottom sheet 主標題（txt_ocr_result_option_title）
     */
    override var resultTitle: String = ""
        set(value) {
            field = value
            txtResultTitle.text = value
        }

    /**
     * The previous onStagePass argument. A pass followed by a fail uses it to delay the fall back
     * to the default frame color by 2000 ms.
     */
    private var lastStagePassed = false
    private var isCompletePage = false

    // 閃爍動畫透明度，1f = 全白遮罩，隨時間遞減
    private var flashAlpha = 1f

    // 閃爍動畫起始時間戳，用於計算 flashAlpha 進度
    private var animStartTime = 0L

    /**
     * A one-shot guard, set before the try block, so a config that fails to parse is not tried
     * again.
     */
    private var uploadCompleteThemed = false
    /**
     * The pending card reset posted by scheduleCardReset. animateCardRotation cancels it, so a
     * queued hide cannot hide a card that has just started rotating.
     */
    private var delayedRunnable: Runnable? = null
    /**
     * A Main-dispatched scope. updateCardRoi replaces it when frameTime is 0, and releaseResources
     * cancels it without creating a new one.
     */
    private var coroutineScope: CoroutineScope

    // ===== 反欺詐模式：左右旋轉控制 =====
    private var fraudScanHintText: FraudScanHintText? = null
    /**
     * Stored by applyUiTheme and read by the desc setter, which repositions the hint when the
     * stored direction is set.
     */
    private var titleOneDarkStyle: TextStyle? = null
    /**
     * Stored by applyUiTheme and read by setResultTitleForSide; while it is null, that method
     * changes nothing.
     */
    private var titleOneStyle: TextStyle? = null

    init {
        // attachToRoot is true, so the children of view_ocr become children of this
        // ConstraintLayout. The casts of their layoutParams to LayoutParams throughout the class
        // depend on this.
        LayoutInflater.from(context).inflate(R.layout.view_ocr, this, true)
        // A ViewGroup skips onDraw by default. Without this call, neither the state-driven
        // visibility changes nor the flash overlay would run.
        setWillNotDraw(false)
        coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
    }

    /**
     * Tips 位置調整
     * - isTop = true：Tips 在卡片框架的上方
     * - isTop = false：Tips 在卡片框架的下方
     */
    private fun setTipsPosition(isTop: Boolean) {
        // With isTop true, the bottom is anchored to the reference frame's top with a 16dp gap;
        // otherwise the top is anchored to its bottom with a 6dp gap. The opposite anchor is
        // cleared because resolveHintOverlap and enableHintAvoidance infer the side from which
        // anchor is set.
        val params = txtTips.layoutParams as LayoutParams

        if (isTop) {
            // Tips 在卡片框架的上方
            params.bottomToTop = R.id.frame_guide_card_reference
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.bottomMargin = 16.getDp()
            params.topMargin = 0
        } else {
            // Tips 在卡片框架的下方
            params.topToBottom = R.id.frame_guide_card_reference
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.topMargin = 6.getDp()
            params.bottomMargin = 0
        }

        txtTips.layoutParams = params
        txtTips.requestLayout()
    }

    // ===== Scan Animation Loading Handlers =====

    /**
     * Called when scan animation composition is successfully loaded.
     * Sets the composition and resumes the animation.
     */
    private fun onScanCompositionLoaded(composition: LottieComposition) {
        // resumeAnimation continues from the current progress and does not change visibility;
        // onDraw decides whether the scan line is shown.
        lottieOcrScan.setComposition(composition)
        lottieOcrScan.resumeAnimation()
        Timber.tag("🟢SCAN_ANIM").d("  ✓ Animation loaded and resumed")
    }

    /**
     * Start scan animation after the composition is loaded
     * - Sets composition to lottieOcrScan
     * - Starts playing animation
     * - Makes lottieOcrScan visible
     */
    private fun startScanAnimation(composition: LottieComposition) {
        lottieOcrScan.setComposition(composition)
        Timber.tag("🟢SCAN_ANIM").d("  ✓ Composition set")

        // Play animation immediately
        lottieOcrScan.progress = 0f
        // progress is reset to 0 before playAnimation, so a reloaded animation always starts from
        // its first frame.
        lottieOcrScan.playAnimation()
        Timber.tag("🟢SCAN_ANIM").d("  ✓ Animation started (progress reset to 0)")

        // Make animation visible
        lottieOcrScan.visibility = VISIBLE
        Timber.tag("🟢SCAN_ANIM").d("  ✓ Visibility set to VISIBLE")

        // Force redraw to trigger onDraw with visibility change
        invalidate()
        Timber.tag("🟢SCAN_ANIM").d("  ✓ invalidate() called to trigger redraw")
        Timber.tag("🟢SCAN_ANIM")
            .d("  After: lottieOcrScan.visibility=${lottieOcrScan.visibility}")
        Timber.tag("🟢SCAN_ANIM").d("  After: lottieOcrScan.isAnimating=${lottieOcrScan.isAnimating}")
        Timber.tag("🟢SCAN_ANIM")
            .d("  After: lottieOcrScan.progress=${lottieOcrScan.progress}")
        Timber.tag("🟢SCAN_ANIM").d("  ✅ Scan animation initialized and started")
    }

    /**
     * Called when scan animation composition loading fails
     */
    private fun onScanCompositionFailed(error: Throwable) {
        // Only logs the failure; the scan view keeps whatever composition and visibility it
        // already had.
        Timber.tag("🟢SCAN_ANIM").w("  ❌ Failed to load scan animation composition")
    }

    /**
     * 記錄 frameGuideCard 的位置與尺寸（僅第一次）
     */
    private fun createFrameInfo() {
        // Only the first call records anything, so later card or layout changes keep the first
        // geometry captured.
        if (frameInfo != null) return

        // View.x and View.y include any translation, so the recorded position is where the frame
        // was drawn, not only its layout position.
        frameInfo = FrameInfo(
            x = frameGuideCard.x,
            y = frameGuideCard.y,
            width = frameGuideCard.width,
            height = frameGuideCard.height
        )
    }

    private fun hideCardAndIndicator() {
        // Hides both the card image and the rotate indicator; scheduleCardReset posts this and
        // animateCardRotation cancels it.
        imgCard.visibility = GONE
        containerRotateIndicator.visibility = GONE
    }

    /**
     * Compares the global visible rects of the card and each visible text view, and pushes an
     * overlapping text away from the card by the overlap plus 8dp. For example, a hint above the
     * card with a bottom at 520 px and a card top at 500 px overlaps by 20, so 20 + 8dp is added
     * to its bottomMargin. Each call adds to the margin again while the views still intersect.
     */
    private fun resolveHintOverlap() {
        val cardRect = Rect()
        frameGuideCard.getGlobalVisibleRect(cardRect)

        // 檢查 txtOcrHintDesc
        if (txtOcrHintDesc.visibility == VISIBLE) {
            val txtRect = Rect()
            txtOcrHintDesc.getGlobalVisibleRect(txtRect)
            val hintLp = txtOcrHintDesc.layoutParams as LayoutParams
            // bottomToTop set means the hint sits above the card, and topToBottom set means it
            // sits below. applyHintTextPosition and setTipsPosition always clear the other anchor.
            val atBottom = hintLp.bottomToTop != LayoutParams.UNSET
            val atTop = hintLp.topToBottom != LayoutParams.UNSET

            // The pushes are additive, so a text that still intersects on the next check moves
            // again by its new overlap plus 8dp.
            if (atBottom && Rect.intersects(cardRect, txtRect)) {
                val over = txtRect.bottom - cardRect.top
                val push = over + 8.getDp()
                Timber.d("🔴 [碰撞檢測] 上方文字碰撞！overlap=${over}px, 額外增加=${push}px")
                hintLp.bottomMargin += push
                txtOcrHintDesc.layoutParams = hintLp
                txtOcrHintDesc.requestLayout()
            } else if (atTop && Rect.intersects(cardRect, txtRect)) {
                val over = cardRect.bottom - txtRect.top
                val push = over + 8.getDp()
                Timber.d("🔴 [碰撞檢測] 下方文字碰撞！overlap=${over}px, 額外增加=${push}px")
                hintLp.topMargin += push
                txtOcrHintDesc.layoutParams = hintLp
                txtOcrHintDesc.requestLayout()
            }
        }

        // 檢查 txtTips（獨立於卡片）
        if (txtTips.visibility == VISIBLE) {
            val tipsRect = Rect()
            txtTips.getGlobalVisibleRect(tipsRect)
            val tipsP = txtTips.layoutParams as LayoutParams
            val tipsAtBottom = tipsP.bottomToTop != LayoutParams.UNSET
            val tipsAtTop = tipsP.topToBottom != LayoutParams.UNSET

            // With tips above the card, the overlap is the tips bottom minus the card top; below
            // the card, it is the card bottom minus the tips top.
            if (tipsAtBottom && Rect.intersects(cardRect, tipsRect)) {
                val over = tipsRect.bottom - cardRect.top
                val push = over + 8.getDp()
                Timber.d("🔴 [碰撞檢測] 上方 Tips 碰撞！overlap=${over}px, 額外增加=${push}px")
                tipsP.bottomMargin += push
                txtTips.layoutParams = tipsP
                txtTips.requestLayout()
            } else if (tipsAtTop && Rect.intersects(cardRect, tipsRect)) {
                val over = cardRect.bottom - tipsRect.top
                val push = over + 8.getDp()
                Timber.d("🔴 [碰撞檢測] 下方 Tips 碰撞！overlap=${over}px, 額外增加=${push}px")
                tipsP.topMargin += push
                txtTips.layoutParams = tipsP
                txtTips.requestLayout()
            }
        }
    }

    /**
     * 從 UI theme config（[AuthMe.uiOption].uploadCompleteView）讀取 backgroundColor / backgroundOpacity，
     * 設定到 OCR 成功圖示 [imgOcrSuccessIcon] 的背景圓形色
     */
    private fun applySuccessIconTheme() {
        if (uploadCompleteThemed) return
        uploadCompleteThemed = true
        try {
            val config = AuthMe.uiOption.uploadCompleteView
            // parseColor throws IllegalArgumentException on a malformed string; the catch below
            // logs it and leaves the icon background as it was.
            val baseColor = Color.parseColor(config.backgroundColor)
            val opacity = config.backgroundOpacity
            // alpha 0-1 → 0-255
            val finalColor = ColorUtils.setAlphaComponent(baseColor, (opacity * 255).toInt())
            // mutate() gives this view its own drawable state, so recoloring it does not change
            // other drawables loaded from the same resource.
            val bg = imgOcrSuccessIcon.background?.mutate()
            // Only a GradientDrawable background is recolored; any other background type is left
            // as it is.
            if (bg is GradientDrawable) {
                bg.setColor(finalColor)
            }
        } catch (e: Exception) {
            Timber.w(e, "Failed to load OCR success icon color from UI theme config")
        }
    }

    private fun playSuccessFadeOut() {
        // Fades the badge from 1 to 0 over 600 ms. The listener receives this view so that it can
        // act when the fade ends.
        ObjectAnimator.ofFloat(linearOcrSuccess, "alpha", 1f, 0f).apply {
            duration = 600L
            addListener(OCRViewFadeOutListener(this@OCRView))
            start()
        }
    }

    /**
     * 將 Base64 SVG 卡片圖以 [cardHintColor] / [cardHintOpacity] 著色後顯示於 frameGuideCard
     */
    fun showGuideCardSvg(content: String, hintColorHex: String?, opacity: Float) {
        // Empty content returns before the frame is cleared, so the previous card image stays.
        if (content.isEmpty()) return
        if (frameGuideCard.childCount > 0) {
            frameGuideCard.removeAllViews()
        }

        // A null color falls back to white. An invalid hex string throws IllegalArgumentException;
        // invalid Base64 content or an SVG without a size leaves the frame empty.
        val hintHex = hintColorHex ?: "#FFFFFF"
        // Going through the property setter also invalidates this view.
        cardHintColor = Color.parseColor(hintHex)
        cardHintOpacity = opacity

        val imageView = AppCompatImageView(context)
        imageView.layoutParams = ConstraintLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )

        try {
            val decoded = Base64.decode(content, Base64.DEFAULT)
            val svg = SVG.getFromString(String(decoded, Charsets.UTF_8))
            // The bitmap takes the SVG's own document size in pixels; the MATCH_PARENT ImageView
            // then scales it to the frame.
            val bitmap = Bitmap.createBitmap(
                svg.documentWidth.toInt(), svg.documentHeight.toInt(), Bitmap.Config.ARGB_8888
            )
            svg.renderToCanvas(Canvas(bitmap))

            // 以 SRC_IN 將 SVG 著色並套用透明度
            val tinted = Bitmap.createBitmap(
                bitmap.width, bitmap.height, bitmap.config ?: Bitmap.Config.ARGB_8888
            )
            // SRC_IN keeps each source pixel's alpha and replaces its color with cardHintColor, so
            // the SVG shape becomes one flat color. The paint alpha then scales it, for example
            // opacity 0.4 gives 102.
            val paint = Paint()
            paint.colorFilter = PorterDuffColorFilter(cardHintColor, PorterDuff.Mode.SRC_IN)
            paint.alpha = (cardHintOpacity * 255).toInt()
            Canvas(tinted).drawBitmap(bitmap, 0f, 0f, paint)
            imageView.setImageBitmap(tinted)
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
     * 根據 frameGuideCard 的實際位置計算 ROI，並交給 scopeView 繪製
     * 確保掃描框與 ROI 座標精確對應
     */
    private fun updateRoiFromFrameGuideCard() {
        // Turns the frame's layout edges into fractions of this view's size, in the order
        // top-left, top-right, bottom-right, bottom-left. For example, a 1080x2340 view with the
        // frame at (90,702,990,1287) gives x 0.083 to 0.917 and y 0.3 to 0.55.
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()

        // Skips the call before this view has a size, which also prevents a division by zero.
        if (viewWidth == 0f || viewHeight == 0f) {
            Timber.w("updateRoiFromFrameGuideCard: view size is 0, skip")
            return
        }

        // 從 frameGuideCard 的實際位置和大小計算 ROI
        val frameLeft = frameGuideCard.left.toFloat()
        val frameTop = frameGuideCard.top.toFloat()
        val frameRight = frameGuideCard.right.toFloat()
        val frameBottom = frameGuideCard.bottom.toFloat()

        // 若 frameGuideCard 尚未進行 layout，避免使用未定義的尺寸產生錯誤 ROI。
        if (frameLeft == 0f && frameTop == 0f && frameRight == 0f && frameBottom == 0f) {
            // Because the frame has not been laid out, no ROI is sent and scopeView keeps the ROI
            // it already had.
            Timber.w("updateRoiFromFrameGuideCard: frame not laid out yet, skip")
            return
        }

        Timber.d("[ROI Debug - OCRView] updateRoiFromFrameGuideCard: view=${viewWidth}×${viewHeight}, frame=($frameLeft,$frameTop,$frameRight,$frameBottom)")

        // 計算 ROI 座標
        // ROI 格式：左上 (x,y), 右上 (x,y), 右下 (x,y), 左下 (x,y)
        val roi = floatArrayOf(
            frameLeft / viewWidth, frameTop / viewHeight,           // 左上
            frameRight / viewWidth, frameTop / viewHeight,          // 右上
            frameRight / viewWidth, frameBottom / viewHeight,       // 右下
            frameLeft / viewWidth, frameBottom / viewHeight         // 左下
        )
        // roi holds 8 floats as four corner pairs; since the frame is an axis-aligned rectangle,
        // the corners share x and y values two by two.
        Timber.d("updateRoiFromFrameGuideCard: ROI=${roi.joinToString()}")
        Timber.d("[ROI Debug - OCRView] updateRoiFromFrameGuideCard: (${roi[0]}, ${roi[1]}) -> (${roi[2]}, ${roi[3]}) -> (${roi[4]}, ${roi[5]}) -> (${roi[6]}, ${roi[7]})")
        Timber.d("[ROI Debug - OCRView] Width range: ${roi[0]} ~ ${roi[2]} = ${(roi[2] - roi[0]) * 100}% of view")

        // 將 ROI 發送給 scopeView 進行繪製，確保掃描框與 ROI 座標一致
        scopeView.setCardRoi(roi)
    }

    /**
     * 根據卡片類型設定 ViewGroup 的寬高比
     * @param view 要設定的 ViewGroup（通常是 ConstraintLayout）
     * @param ocrCardType 卡片類型
     */
    private fun applyCardAspectRatio(view: View, ocrCardType: Card) {
        // The width is set explicitly and dimensionRatio derives the height from it. For example,
        // a width of 900 with 85:54 gives a height of about 572.
        val params = view.layoutParams as LayoutParams

        // 1. 設定 Ratio
        val aspectRatioString = when (ocrCardType) {
            is TWID, is TWHealthCard -> "85:54"
            is TWDriverLicense -> "85:60"
            is PassportCard -> "124:87"
            is ResidentCard -> "85:60"
            else -> "85:54"
        }
        // Passports use 124:87, driver licenses and resident cards use 85:60, and ID cards, health
        // cards and unknown types use 85:54.
        params.dimensionRatio = aspectRatioString

        // 2. 根據 getCardRoi() 計算 frameGuideCard 在 View 上的實際寬度（by 比例）
        // ROI 格式為：左上 (x,y) 右上 (x,y) 右下 (x,y) 左下 (x,y)
        // 我們只使用左上到右上的距離（寬度）
        val ocrCardTypeRoi = ocrCardType.cardRoi
        // cardRoi is read as normalized corners. For example, leftX 0.1 and rightX 0.9 give a
        // ratio of 0.8, so a 1080 px wide view gives a frame 864 px wide.
        val leftX = ocrCardTypeRoi[0]      // 左上 X
        val rightX = ocrCardTypeRoi[2]     // 右上 X
        val cardWidthRatio = rightX - leftX

        // 計算在 View 上的實際寬度（像素）
        val frameWidthPx = (width * cardWidthRatio).toInt()

        Timber.d("[ROI Debug - OCRView] assignCardFrame: card.getCardRoi() = ${ocrCardTypeRoi.joinToString()}, ratio = $cardWidthRatio")
        Timber.d("[ROI Debug - OCRView] assignCardFrame: setting width = $frameWidthPx (view.width = $width)")

        // 3. 更新 layoutParams 的寬度
        params.width = frameWidthPx

        // 4. 更新 View 的 layoutParams
        view.layoutParams = params
    }

    /**
     * Cancels any reset still pending and then posts a new one with a delay of 0. The hide
     * therefore runs on a later pass of the message loop, unless a rotation started before then
     * cancels it.
     */
    fun scheduleCardReset() {
        delayedRunnable?.let {
            removeCallbacks(it)
            pendingRunnables.remove(it)
        }
        // The old runnable is removed from both the handler queue and pendingRunnables before the
        // reference is replaced.
        delayedRunnable = null
        delayedRunnable = Runnable { hideCardAndIndicator() }.also {
            pendingRunnables.add(it); postDelayed(it, 0)
        }
    }

    // ===== 21:9 超寬螢幕調整 =====

    /**
     * 螢幕高寬比 >= 2.1 時將數值乘以 2
     */
    private fun Int.scaleForTallScreen(): Int {
        // For example, 1080x2400 gives a ratio of 2.22 and the value doubles, while 1080x2160
        // gives 2.0 and the value is returned unchanged.
        val screenHeight = resources.displayMetrics.heightPixels
        val screenWidth = resources.displayMetrics.widthPixels
        val ratio = screenHeight.toFloat() / screenWidth.toFloat()
        return if (ratio >= 2.1) {
            (this * 2.0).toInt()
        } else {
            this
        }
    }

    /**
     * Does nothing unless avoidance is enabled. The check is posted so that it runs after the
     * pending layout pass.
     */
    private fun scheduleHintOverlapCheck() {
        if (!hintAdjusted) return
        frameGuideCard.post {
            resolveHintOverlap()
        }
    }

    /**
     * 啟用提示文字防重疊機制
     *
     * 備份原始位置，供 [restoreHintPositions] 還原；
     * 螢幕高寬比 >= 2.1 時預先加大文字與卡片框的間距。
     */
    internal fun enableHintAvoidance() {
        // Repeated calls return early, so the backups always hold the positions from before the
        // first adjustment.
        if (hintAdjusted) {
            return
        }
        hintAdjusted = true

        // 備份原始位置，供 restoreHintPositions 恢復
        val hintLp = txtOcrHintDesc.layoutParams as LayoutParams
        // The backup is taken before any margin change, so restoreHintPositions returns to the
        // configured layout.
        hintBackup = TextPositionBackup(
            topMargin = hintLp.topMargin,
            bottomMargin = hintLp.bottomMargin,
            topToBottom = hintLp.topToBottom,
            bottomToTop = hintLp.bottomToTop
        )
        val tipsLp = txtTips.layoutParams as LayoutParams
        tipsBackup = TextPositionBackup(
            topMargin = tipsLp.topMargin,
            bottomMargin = tipsLp.bottomMargin,
            topToBottom = tipsLp.topToBottom,
            bottomToTop = tipsLp.bottomToTop
        )
        Timber.d("💾 [文字位置] 已備份原始位置")

        val screenHeight = resources.displayMetrics.heightPixels
        val screenWidth = resources.displayMetrics.widthPixels
        val ratio = screenHeight.toFloat() / screenWidth.toFloat()
        Timber.d("📱 [碰撞檢測] 啟動 - 螢幕比例 = %.2f (${screenWidth}x${screenHeight})", ratio)

        // On tall screens a fixed gap is added in advance. For example, 8dp converted by getDp and
        // then doubled is added to the margin that faces the card.
        if (ratio >= 2.1) {
            // 21:9 超寬螢幕：直接位移
            // 1. 處理 txtOcrHintDesc（與卡片相關）
            val hintLp2 = txtOcrHintDesc.layoutParams as LayoutParams
            // A set bottomToTop means the text is above the card, so its bottomMargin grows; every
            // other case grows the topMargin.
            val isHintOnBottom = hintLp2.bottomToTop != LayoutParams.UNSET
            val hintExtra = 8.getDp().scaleForTallScreen()
            if (isHintOnBottom) {
                hintLp2.bottomMargin += hintExtra
                Timber.d("⚙️ [預判] 21:9 螢幕 - txtOcrHintDesc 上方額外增加 ${hintExtra}px")
            } else {
                hintLp2.topMargin += hintExtra
                Timber.d("⚙️ [預判] 21:9 螢幕 - txtOcrHintDesc 下方額外增加 ${hintExtra}px")
            }
            txtOcrHintDesc.layoutParams = hintLp2
            txtOcrHintDesc.requestLayout()

            // 2. 處理 txtTips（獨立於卡片）
            val tipsLp2 = txtTips.layoutParams as LayoutParams
            val isTipsOnBottom = tipsLp2.bottomToTop != LayoutParams.UNSET
            val tipsExtra = 8.getDp().scaleForTallScreen()
            if (isTipsOnBottom) {
                tipsLp2.bottomMargin += tipsExtra
                Timber.d("⚙️ [預判] 21:9 螢幕 - txtTips 上方額外增加 ${tipsExtra}px")
            } else {
                tipsLp2.topMargin += tipsExtra
                Timber.d("⚙️ [預判] 21:9 螢幕 - txtTips 下方額外增加 ${tipsExtra}px")
            }
            txtTips.layoutParams = tipsLp2
            txtTips.requestLayout()
        } else {
            // 標準比例螢幕：直接使用原始間距
            Timber.d("⚙️ [預判] 一般螢幕 - 使用原始間距")
        }

        Timber.d("✅ [碰撞檢測] 已啟動")
    }

    private fun restoreHintPositions() {
        // Does nothing unless avoidance is on. Clearing the flag first also stops the overlap
        // checks that were posted before.
        if (!hintAdjusted) return
        hintAdjusted = false

        // Writes back both margins and both anchors, so any pushes made by resolveHintOverlap are
        // dropped as well.
        hintBackup?.let { backup ->
            val txtLp = txtOcrHintDesc.layoutParams as LayoutParams
            txtLp.topMargin = backup.topMargin
            txtLp.bottomMargin = backup.bottomMargin
            txtLp.topToBottom = backup.topToBottom
            txtLp.bottomToTop = backup.bottomToTop
            txtOcrHintDesc.layoutParams = txtLp
            txtOcrHintDesc.requestLayout()
            Timber.d("♻️ [文字位置] 已還原 txtOcrHintDesc 位置")
        }

        // 還原 txtTips 位置
        tipsBackup?.let { backup ->
            val tipsLp = txtTips.layoutParams as LayoutParams
            tipsLp.topMargin = backup.topMargin
            tipsLp.bottomMargin = backup.bottomMargin
            tipsLp.topToBottom = backup.topToBottom
            tipsLp.bottomToTop = backup.bottomToTop
            txtTips.layoutParams = tipsLp
            txtTips.requestLayout()
            Timber.d("♻️ [文字位置] 已還原 txtTips 位置")
        }

        Timber.d("🛑 [碰撞檢測] 已停止，文字位置已還原")
    }

    /**
     * 依正反面設定結果主標題：正面使用 frontText、反面使用 backText，未設定時使用 [resultTitle]。
     */
    fun setResultTitleForSide(isFront: Boolean) {
        // Returns without touching the title when no titleOne style was configured.
        val style = titleOneStyle ?: return
        // Each side falls back on its own: for example, a front side with a null frontText shows
        // resultTitle even when backText is set.
        val text = if (isFront) style.frontText ?: resultTitle else style.backText ?: resultTitle
        txtResultTitle.text = text
    }

    fun onPluginPass() {
        // In OCR mode this also returns to scanning; in anti-fraud mode the flip indicator stays
        // on screen.
        isPass = true
        rotateAnimator?.cancel()
        if (!antiFraudMode) {
            onOCRMode()
            containerRotateIndicator.visibility = GONE
        }

        // With success coloring disabled, the badge, the success frame color and the fade-out are
        // all skipped.
        if (!successScanFrameColorEnable) return

        // A 100 ms fade-in with two listeners. On start, the icon is themed and the badge made
        // visible. On end, scopeView turns the success color and the 600 ms fade-out is posted
        // 2000 ms later through pendingRunnables.
        ObjectAnimator.ofFloat(linearOcrSuccess, "alpha", 0f, 1f).apply {
            duration = 100
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    applySuccessIconTheme()
                    linearOcrSuccess.visibility = VISIBLE
                }

                override fun onAnimationEnd(animator: Animator) {}
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    scopeView.updateFrameColor(successScanFrameColor, successScanFrameOpacity)
                    val successRunnable = object : Runnable {
                        override fun run() {
                            playSuccessFadeOut()
                        }
                    }
                    pendingRunnables.add(successRunnable)
                    postDelayed(successRunnable, 2000)
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
            start()
        }
    }

    /**
     * On pass, the success color is shown at once. A fail right after a pass reverts to the
     * default color after 2000 ms, and only if no frame is detected by then. A fail after a fail
     * reverts at once when no frame is detected.
     */
    fun onStagePass(isPass: Boolean) {
        if (isPass) {
            showSuccessScope()
        } else if (!isPass && lastStagePassed) {
            val runnable = Runnable {
                if (!frameDetected) {
                    scopeView.updateFrameColor(defaultScanFrameColor, defaultScanFrameOpacity)
                }
            }
            pendingRunnables.add(runnable)
            scopeView.postDelayed(runnable, 2000)
        } else if (!frameDetected) {
            scopeView.updateFrameColor(defaultScanFrameColor, defaultScanFrameOpacity)
        }
        lastStagePassed = isPass
        // Resets any X tilt of the guide card after every stage result.
        frameGuideCard.rotationX = 0f
    }

    /**
     * 切換為反欺詐模式：顯示翻轉引導文字與掃描框，隱藏掃描動畫
     */
    fun onAntiFraudMode() {
        // frameDetected and the success state are reset only on the first entry, so repeated
        // rotateCard calls during anti-fraud keep a detected frame.
        val wasAlreadyAntiFraud = antiFraudMode
        antiFraudMode = true

        if (!wasAlreadyAntiFraud) {
            frameDetected = false
            scopeView.isSuccessState = false
        }

        // Shows the fixed flip-guide string resource in the hint and overwrites any desc text.
        txtOcrHintDesc.setText(com.solsato.lib.ui.R.string.sdk_guard_verify_guide_idCardFlip)
        scopeView.visibility = VISIBLE

        // scanState 設為 DetectCard 觸發繪製
        scanState = ScanState.DetectCard

        // Hides and pauses the scan line; onDraw also keeps it GONE while antiFraudMode is true.
        lottieOcrScan.visibility = GONE
        lottieOcrScan.pauseAnimation()
    }

    fun onOCRMode() {
        Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
        Timber.tag("🟢SCAN_ANIM").d("onOCRMode() called")
        Timber.tag("🟢SCAN_ANIM").d("  Before: isAntiFraudMode=$antiFraudMode")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.visibility=${lottieOcrScan.visibility}")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.isAnimating=${lottieOcrScan.isAnimating}")

        // scopeView is hidden only when leaving anti-fraud mode; onDraw shows it again while
        // scanState is DetectCard.
        if (antiFraudMode) {
            scopeView.visibility = GONE
            antiFraudMode = false
            Timber.tag("🟢SCAN_ANIM").d("  ➜ Switched from AntiFraud mode to OCR mode")
        }

        // Posted so the geometry is read after frameGuideCard has been laid out; only the first
        // recording sticks.
        frameGuideCard.post {
            createFrameInfo()
        }

        // Puts the hint and tips back where they were before the flip guidance moved them.
        restoreHintPositions()

        Timber.tag("🟢SCAN_ANIM").d("  ➜ Calling initializeScanAnimation()")
        // Called after antiFraudMode is cleared, so the guard in initializeScanAnimation lets
        // loading go ahead.
        initializeScanAnimation()
        Timber.tag("🟢SCAN_ANIM").d("  After: isAntiFraudMode=$antiFraudMode")
        Timber.tag("🟢SCAN_ANIM").d("  After: lottieOcrScan.visibility=${lottieOcrScan.visibility}")
        Timber.tag("🟢SCAN_ANIM").d("  After: lottieOcrScan.isAnimating=${lottieOcrScan.isAnimating}")
        Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
    }

    /**
     * Only stores the flag; showResultImage, showDetectCardState and showDetectLayout also write
     * it.
     */
    fun setCompletePage(completePage: Boolean) {
        isCompletePage = completePage
    }

    /**
     * 初始化掃描動畫
     */
    fun initializeScanAnimation() {
        // Loads the card's scan line asynchronously; startScanAnimation then restarts it from
        // progress 0 and makes it visible.
        Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
        Timber.tag("🟢SCAN_ANIM").d("initializeScanAnimation() called")
        Timber.tag("🟢SCAN_ANIM").d("  ocrCardType: ${ocrCardType::class.java.simpleName}")
        Timber.tag("🟢SCAN_ANIM").d("  isAntiFraudMode: $antiFraudMode")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.visibility=${lottieOcrScan.visibility}")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.isAnimating=${lottieOcrScan.isAnimating}")
        Timber.tag("🟢SCAN_ANIM").d("  Before: lottieOcrScan.progress=${lottieOcrScan.progress}")

        // Returns before anything is loaded while anti-fraud mode is active.
        if (antiFraudMode) {
            Timber.tag("🟢SCAN_ANIM")
                .w("  ⚠️ Still in AntiFraud mode, SKIPPING animation initialization")
            Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
            return
        }

        // The same card to animation mapping as the ocrCardType setter.
        val lottieRes = when (ocrCardType) {
            is TWID -> R.raw.scan_line_tw_id_v5
            is TWHealthCard -> R.raw.scan_line_tw_health_v4
            is TWDriverLicense -> R.raw.scan_line_tw_license_v4
            is PassportCard -> R.raw.scan_line_passport_v4
            is ResidentCard -> R.raw.scan_line_passport_v4
            else -> R.raw.scan_line_tw_id_v5
        }
        Timber.tag("🟢SCAN_ANIM").d("  ➜ Loading animation resource: $lottieRes")
        // Unlike the setter's path, this one also registers a failure listener, which only logs.
        LottieCompositionFactory
            .fromRawRes(context, lottieRes)
            .addListener { composition ->
                startScanAnimation(composition)
            }
            .addFailureListener { error ->
                onScanCompositionFailed(error)
            }
        Timber.tag("🟢SCAN_ANIM").d("════════════════════════════════════════")
    }

    /**
     * 厚度模式：顯示厚度框，並切換引導文字與按鈕文字
     */
    fun setThicknessMode(mode: Boolean) {
        // Passing false hides the thickness frame but leaves the hint and button texts as they
        // were.
        isThicknessFlow = mode
        thicknessFrame.visibility = if (mode) VISIBLE else GONE

        if (mode) {
            txtOcrHintDesc.setText(com.solsato.lib.ui.R.string.sdk_thickness_detection_myNumberCardFrontSide_auto)
            btnDone.setText(com.solsato.lib.ui.R.string.sdk_ocr_verify_clear)
        }

        // Resets any X tilt of the guide card whenever thickness mode is switched.
        frameGuideCard.rotationX = 0f
    }

    /**
     * The only method in this class that changes cameraBtn's visibility.
     */
    fun setCameraBtnShow(show: Boolean) {
        // 球按鈕顯示/隱藏由 show Boolean 決策
        cameraBtn.visibility = if (show) VISIBLE else GONE
    }

    /**
     * Targets every layer under Shape Layer 1 of Pre-comp 1 through the ** wildcard. True tints
     * those layers with color using SRC_ATOP, and false sets their opacity to 0 instead.
     */
    fun setScanFrameColorFilter(color: Int, scanFrame: Boolean) {
        if (scanFrame) {
            lottieOcrScan.addValueCallback(
                KeyPath("Pre-comp 1", "Shape Layer 1", "**"),
                LottieProperty.COLOR_FILTER
            ) {
                PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            lottieOcrScan.addValueCallback(
                KeyPath("Pre-comp 1", "Shape Layer 1", "**"),
                LottieProperty.OPACITY
            ) {
                0 // 透明度設為 0，完全不顯示
            }
        }
    }

    /**
     * Lottie opacity is an integer from 0 to 100, so the 0 to 1 input is scaled by 100, for
     * example 0.75 becomes 75. Shape Layers 2 and 3 receive the same color and opacity.
     */
    fun setScanFrameStyle(color: Int, opacity: Float) {
        lottieOcrScan.addValueCallback(
            KeyPath("Pre-comp 1", "Shape Layer 2", "**"),
            LottieProperty.COLOR_FILTER
        ) {
            PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        lottieOcrScan.addValueCallback(
            KeyPath("Pre-comp 1", "Shape Layer 3", "**"),
            LottieProperty.COLOR_FILTER
        ) {
            PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

        lottieOcrScan.addValueCallback(
            KeyPath("Pre-comp 1", "Shape Layer 2", "**"),
            LottieProperty.OPACITY
        ) {
            (opacity * 100).toInt()
        }
        lottieOcrScan.addValueCallback(
            KeyPath("Pre-comp 1", "Shape Layer 3", "**"),
            LottieProperty.OPACITY
        ) {
            (opacity * 100).toInt()
        }
    }

    /**
     * Besides setting the color, this marks the success state on scopeView; resetScopeFrame clears
     * both.
     */
    private fun showSuccessScope() {
        if (!successScanFrameColorEnable) return
        scopeView.updateFrameColor(successScanFrameColor, successScanFrameOpacity)
        scopeView.isSuccessState = true
    }

    private fun resetScopeFrame() {
        scopeView.isSuccessState = false
        scopeView.updateFrameColor(defaultScanFrameColor, defaultScanFrameOpacity)
    }

    /**
     * 依 scanState 更新各元件可見性，並繪製結果閃光效果
     */
    override fun onDraw(canvas: Canvas) {
        // Runs on every redraw. The IDCardFlashLightEffect branch invalidates itself, so the flash
        // keeps redrawing until the state changes.
        when (scanState) {
            ScanState.DetectCard -> {
                if (antiFraudMode) {
                    // The uiOption scanFrame config is read on each draw, so changes to it take
                    // effect on the next redraw.
                    val isScanFrameEnabled = AuthMe.uiOption.scanFrame.isEnabled

                    // 反欺詐模式：鏤空框由 enabled 決定，框邊框顏色由 undetectedColor 決定
                    scopeView.visibility = if (isScanFrameEnabled) VISIBLE else GONE

                    // 預設顏色來自 AuthMe.uiOption.scanFrame.undetectedColor
                    // 框線 opacity 來自 AuthMe.uiOption.scanFrame.opacity
                    if (isScanFrameEnabled && !frameDetected) {
                        // parseColor throws on a malformed undetectedColor, and nothing in onDraw
                        // catches it.
                        val scanFrameConfig = AuthMe.uiOption.scanFrame
                        scopeView.updateFrameColor(
                            Color.parseColor(scanFrameConfig.undetectedColor),
                            scanFrameConfig.opacity
                        )
                    }
                } else {
                    // OCR 模式：框線使用 defaultScanFrameColor / defaultScanFrameOpacity
                    scopeView.visibility = VISIBLE
                    // In OCR mode the default color is applied on every draw, so any color set
                    // elsewhere lasts only until the next redraw in DetectCard.
                    scopeView.updateFrameColor(defaultScanFrameColor, defaultScanFrameOpacity)
                }

                frameGuideCard.visibility = VISIBLE
                // 反欺詐模式或厚度模式下隱藏掃描動畫，其餘情況顯示
                val newAnimVis = if (antiFraudMode || isThicknessFlow) GONE else VISIBLE
                // The visibility is assigned and logged only when it differs from the target
                // value.
                if (lottieOcrScan.visibility != newAnimVis) {
                    Timber.tag("🟢SCAN_ANIM")
                        .d("onDraw() changing visibility: ${lottieOcrScan.visibility} → $newAnimVis (isAntiFraudMode=$antiFraudMode, isThicknessFlow=$isThicknessFlow)")
                    lottieOcrScan.visibility = newAnimVis
                }
            }

            ScanState.IDCardFlashLightEffect -> {
                // 白色遮罩在 1500ms 內逐漸淡出，結束後切換為 ShowCard
                val progress = (System.currentTimeMillis() - animStartTime).toFloat() / 1500
                // The flash stops at progress 0.9, which is 1350 ms with the overlay at about 10
                // %. For example, at 300 ms progress is 0.2, so the alpha is 0.8 and the paint
                // alpha 204.
                if (progress < 0.9) {
                    flashAlpha = 1f - progress
                    ocrCardType.ratio
                    val paint = Paint()
                    paint.color = Color.WHITE
                    // Clamps the overlay to fully opaque, which matters only when progress is
                    // negative.
                    val alpha = if (flashAlpha > 1f) 1f else flashAlpha
                    paint.alpha = (255 * alpha).toInt()
                    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
                } else {
                    // On the next draw ShowCard falls into the else branch, which hides the scope,
                    // the guide card and the scan line.
                    scanState = ScanState.ShowCard
                }
                // Keeps requesting frames while the flash runs and once more after the switch to
                // ShowCard.
                invalidate()
            }

            else -> {
                // Used for ShowCard, None and every other state not handled above.
                scopeView.visibility = GONE
                frameGuideCard.visibility = INVISIBLE
                lottieOcrScan.visibility = GONE
            }
        }
    }

    /**
     * Show result image
     */
    fun showResultImage(bitmap: Bitmap, showCardFrame: Boolean) {
        // Starts the flash clock and switches the state; the overlay is drawn by onDraw from
        // animStartTime.
        txtOcrHintDesc.visibility = GONE
        animStartTime = System.currentTimeMillis()
        flashAlpha = 1.0f
        scanState = ScanState.IDCardFlashLightEffect
        resultContainer.visibility = VISIBLE
        isCompletePage = true
        btnClose.visibility = GONE
        imgOcrResult.setImageBitmap(bitmap)

        val frameParams = frameResult.layoutParams as LayoutParams
        val sheetParams = containerBottomSheet.layoutParams as LayoutParams

        // With a card frame, height 0 and a 17:11 ratio make the height follow the width, with an
        // 8dp padding and a center crop. Otherwise the height is half the screen, for example 1200
        // px on a 2400 px screen, with no padding and no scaling.
        if (showCardFrame) {
            frameParams.dimensionRatio = "17:11"
            frameParams.height = 0

            val padding = 8.getDp()
            frameResult.setPadding(padding, padding, padding, padding)
            sheetParams.height = LayoutParams.WRAP_CONTENT

            imgOcrResult.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            frameParams.dimensionRatio = null
            frameParams.height = (resources.displayMetrics.heightPixels * 0.5).toInt()
            frameResult.setPadding(0, 0, 0, 0)
            sheetParams.height = LayoutParams.WRAP_CONTENT
            imgOcrResult.scaleType = ImageView.ScaleType.CENTER
        }
    }

    /**
     * Returns from the result page to detection. It also hides the thickness frame and the result
     * sheet, then recomputes the ROI once the frame has been laid out.
     */
    fun showDetectCardState() {
        txtOcrHintDesc.visibility = VISIBLE
        scanState = ScanState.DetectCard
        btnClose.visibility = VISIBLE
        scopeView.visibility = VISIBLE
        frameGuideCard.visibility = VISIBLE
        thicknessFrame.visibility = GONE
        isCompletePage = false
        resultContainer.visibility = GONE
        invalidate()
        frameGuideCard.post {
            updateRoiFromFrameGuideCard()
        }
    }

    /**
     * A lighter version of showDetectCardState that does not touch the thickness frame or result
     * sheet and does not recompute the ROI.
     */
    fun showDetectLayout() {
        txtOcrHintDesc.visibility = VISIBLE
        btnClose.visibility = VISIBLE
        scanState = ScanState.DetectCard
        scopeView.visibility = VISIBLE
        frameGuideCard.visibility = VISIBLE
        isCompletePage = false
    }

    /**
     * Removes the SVG or text shown inside the guide card and hides the thickness frame.
     */
    fun clearCardViews() {
        frameGuideCard.removeAllViews()
        thicknessFrame.visibility = GONE
    }

    /**
     * Shows hint text at the guide card position.
     *
     * @param content Hint text to display
     * @param hintTextColor Text color (ARGB Int)
     * @param hintOpacity Opacity (0.0 ~ 1.0)
     * @param fontSize Font size (sp)
     * @param weight Font weight ("bold", "medium", others are normal)
     */
    fun showHintText(
        content: String,
        hintTextColor: Int,
        hintOpacity: Float,
        fontSize: Float,
        weight: String
    ) {
        // Any SVG image or earlier text inside the guide card is replaced by this text.
        if (frameGuideCard.childCount > 0) frameGuideCard.removeAllViews()

        AppCompatTextView(context).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
            // hintOpacity is applied as the alpha of the whole view, not as part of the text
            // color.
            alpha = hintOpacity
            gravity = Gravity.CENTER
            setText(content)
            setTextColor(hintTextColor)
            // The textSize property takes scaled pixels (sp).
            textSize = fontSize
            frameGuideCard.addView(this)
            typeface = when (weight.lowercase()) {
                "bold" -> Typeface.DEFAULT_BOLD
                "medium" -> Typeface.DEFAULT_BOLD
                else -> Typeface.DEFAULT
            }
        }
    }

    private fun showTipsHint(tips: String?, animate: Boolean) {
        // A null tips value is shown as an empty string.
        txtTips.showHint(tips.orEmpty(), animate)
    }

    /**
     * Updates the card ROI of the scope view; a frameTime of 0 restarts the coroutine scope.
     */
    fun updateCardRoi(roi: FloatArray, frameTime: Long) {
        // In anti-fraud mode with a detected frame, only the success flag is cleared and the
        // current color is kept; in every other case the default frame color is restored.
        if (antiFraudMode && frameDetected) {
            scopeView.isSuccessState = false
        } else {
            resetScopeFrame()
        }

        // A frameTime of 0 cancels every launch still queued in the old scope, so stale ROIs are
        // dropped before the new one is queued.
        if (frameTime == 0L) {
            coroutineScope.cancel()
            coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
        }

        // launch on Dispatchers.Main runs after this call returns, so the ROI reaches scopeView
        // asynchronously. After detach the scope stays cancelled, and launches are dropped until a
        // call with frameTime 0 makes a new scope.
        coroutineScope.launch {
            scopeView.setCardRoi(roi)
            // Posted twice, once here and once inside scheduleHintOverlapCheck, so the overlap
            // check runs after the layout that follows the ROI change; hintAdjusted is checked
            // again when the check runs.
            if (hintAdjusted) {
                frameGuideCard.post {
                    scheduleHintOverlapCheck()
                }
            }
        }
    }

    /**
     * 調整 txtOcrHintDesc 的位置與字級
     * - isBottom=true：文字放在 frame_guide_card_reference 下方（預設字級 18）
     * - isBottom=false：文字放在 frame_guide_card_reference 上方（預設字級 20）
     *
     * @param isBottom 文字是否在卡片框下方
     * @param fontSize 文字大小（若為 null 則用預設值）
     */
    private fun applyHintTextPosition(isBottom: Boolean, fontSize: Float?) {
        // Writes absolute margins and anchors, replacing any adjustments made by the avoidance
        // logic.
        val params = txtOcrHintDesc.layoutParams as LayoutParams

        if (isBottom) {
            // 提示在下方：錨定到 frame_guide_card_reference 的下方
            params.topToBottom = R.id.frame_guide_card_reference
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.topMargin = 6.getDp()
            params.bottomMargin = 0
            // A null fontSize falls back to 18 sp below the card and 20 sp above it.
            val textSize = fontSize ?: 18f
            txtOcrHintDesc.textSize = textSize
        } else {
            // 提示在上方：錨定到 frame_guide_card_reference 的上方
            params.bottomToTop = R.id.frame_guide_card_reference
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.bottomMargin = 16.getDp()
            params.topMargin = 0
            val textSize = fontSize ?: 20f
            txtOcrHintDesc.textSize = textSize
        }

        txtOcrHintDesc.layoutParams = params
        txtOcrHintDesc.requestLayout()
    }

    // ===== UI Theme 配置應用函式 =====

    fun applyUiTheme(config: GetOptionResponse?) {
        // A null config changes nothing, so the views keep their layout defaults.
        if (config == null) {
            Timber.w("⚠️ [OCRView] UI theme config is null, using default values")
            return
        }

        // Hint 設定應用（Tips）
        config.hint?.let { hintConfig ->
            hintConfig.textColor?.let { color ->
                txtTips.setTextColor(Color.parseColor(color))
            }
            // Any of these color fields is parsed with Color.parseColor, which throws on a
            // malformed hex string; applyUiTheme does not catch it.
            hintConfig.fontSize?.let { txtTips.textSize = it.toFloat() }
            hintConfig.textWeight?.let { weight ->
                txtTips.typeface = when (weight.lowercase()) {
                    "bold" -> Typeface.DEFAULT_BOLD
                    "medium" -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }
            }
            // opacity is also passed to the background below, so a background tint combines both
            // alphas: 0.5 view alpha over a 0.5 background gives 0.25 overall.
            hintConfig.opacity?.let { txtTips.alpha = it }

            // A background is built only when a color or a radius is given; a missing color falls
            // back to black.
            if (hintConfig.backgroundColor != null || hintConfig.cornerRadius != null) {
                txtTips.background =
                    createRoundedBackground(
                        hintConfig.backgroundColor,
                        hintConfig.cornerRadius,
                        hintConfig.opacity
                    )
            }

            // Tips 位置
            hintConfig.direction?.let { direction ->
                setTipsPosition(direction.lowercase() == "top")
            }
        }

        // 反欺詐文案：左右翻轉提示文字配置
        config.fraudScanHintText?.let { fraudConfig ->
            fraudConfig.textColor?.let { txtRotateHint.setTextColor(Color.parseColor(it)) }
            // textSize values from the config are applied as sp.
            fraudConfig.fontSize?.let { txtRotateHint.textSize = it.toFloat() }
            fraudConfig.textWeight?.let { weight ->
                txtRotateHint.typeface = when (weight.lowercase()) {
                    "bold" -> Typeface.DEFAULT_BOLD
                    "medium" -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }
            }
            // The width is changed in place on the existing params; the requestLayout call below
            // applies it.
            containerRotateIndicator.layoutParams.width = LayoutParams.WRAP_CONTENT

            // Any one of color, radius or opacity is enough to replace the indicator background.
            if (fraudConfig.backgroundColor != null || fraudConfig.cornerRadius != null || fraudConfig.backgroundOpacity != null) {
                containerRotateIndicator.background = createRoundedBackground(
                    fraudConfig.backgroundColor, fraudConfig.cornerRadius, fraudConfig.backgroundOpacity
                )
            }
            containerRotateIndicator.requestLayout()
            // Stored for rotateCard; each direction text that is null falls back to the built-in
            // string.
            this.fraudScanHintText = fraudConfig
        }

        // titleOneDarkMode 應用
        config.titleOneDarkMode?.let { darkModeConfig ->
            titleOneDarkStyle = darkModeConfig
            // The text is applied here, but a later desc assignment overwrites it.
            darkModeConfig.text?.let { txtOcrHintDesc.text = it }
            darkModeConfig.textColor?.let { color ->
                txtOcrHintDesc.setTextColor(Color.parseColor(color))
            }
            darkModeConfig.fontSize?.let { txtOcrHintDesc.textSize = it.toFloat() }
            darkModeConfig.textWeight?.let { weight ->
                txtOcrHintDesc.typeface = when (weight.lowercase()) {
                    "bold" -> Typeface.DEFAULT_BOLD
                    "medium" -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }
            }
            // Only a direction set in the config repositions the hint; the desc setter repeats
            // this later with the stored style.
            darkModeConfig.direction?.let { direction ->
                applyHintTextPosition(
                    isBottom = direction.lowercase() == "bottom",
                    fontSize = darkModeConfig.fontSize?.toFloat()
                )
            }
        }

        // 正反面結果 bottom sheet 標題主標 titleOne：只應用色彩/字級/字重
        config.titleOne?.let { titleOneConfig ->
            titleOneStyle = titleOneConfig
            // Only color, size and weight are applied now; the texts are chosen later in
            // setResultTitleForSide.
            titleOneConfig.textColor?.let { txtResultTitle.setTextColor(Color.parseColor(it)) }
            titleOneConfig.fontSize?.let { txtResultTitle.textSize = it.toFloat() }
            titleOneConfig.textWeight?.let { weight ->
                txtResultTitle.typeface = when (weight.lowercase()) {
                    "bold" -> Typeface.DEFAULT_BOLD
                    "medium" -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }
            }
        }
    }

    /**
     * 釋放資源
     * Called when View is detached from window
     */
    private fun releaseResources() {
        // Each runnable is removed from every view it may have been posted on, because the handler
        // queue holds them by reference.
        pendingRunnables.forEach { runnable ->
            removeCallbacks(runnable)
            rootView.removeCallbacks(runnable)
            scopeView.removeCallbacks(runnable)
        }
        pendingRunnables.clear()
        // The pending card reset is removed from the handler queue as well, whether or not it is
        // still in the list.
        delayedRunnable?.let { removeCallbacks(it); pendingRunnables.remove(it) }
        delayedRunnable = null

        // The scope is not recreated, so later launches do nothing until updateCardRoi is called
        // with frameTime 0.
        coroutineScope.cancel()
        rotateAnimator?.cancel()
        rotateAnimator = null
        containerRotateIndicator.visibility = GONE
        imgCard.visibility = GONE
        // Puts the text back in its backed-up position, so a reattached view starts from the
        // configured layout.
        restoreHintPositions()
        onAnimationStart = null
        onAnimationEnd = null
    }

    /**
     * super is called first and then everything this view posted or started is released.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseResources()
    }

    /**
     * Swings imgCard along the path 0, to, 0 over 1000 ms and plays it twice because repeatCount
     * is 1. For example, to=-20 turns it 20 degrees left and back each time.
     */
    private fun animateCardRotation(property: String, to: Float, anim: AnimationState) {
        Timber.d("[OCRView Animation] rotateCard(internal) - property=$property, to=$to, anim=$anim, isPass=$isPass")
        if (isPass) {
            Timber.w("[OCRView Animation] ❌ BLOCKED by isPass=true!")
            return
        }

        // Cancels a pending card reset so that it cannot hide the card during this flip.
        delayedRunnable?.let {
            removeCallbacks(it); pendingRunnables.remove(it)
        }
        delayedRunnable = null

        rotateAnimator?.cancel()
        Timber.d("[OCRView Animation] Canceled previous animation")

        // Called only after the isPass check passes and the previous animator is cancelled, just
        // before the new one starts.
        this@OCRView.onAnimationStart?.invoke()

        rotateAnimator = ObjectAnimator.ofFloat(imgCard, property, 0f, to, 0f).apply {
            duration = 1000
            startDelay = 0
            interpolator = DecelerateInterpolator()
            repeatCount = 1

            addListener(OCRViewAnimatorListener(this@OCRView))

            Timber.d("[OCRView Animation] ObjectAnimator created - duration=1000ms, repeatCount=1, starting now...")
            start()
            Timber.d("[OCRView Animation] ✅ ObjectAnimator.start() called successfully")
        }
    }

    /**
     * 厚度模式：將 SVG 卡片圖交給 scopeView 的 listener 顯示
     */
    fun showThicknessSvgCard(
        content: String,
        hintColorHex: String?,
        opacity: Float
    ) {
        // Renders the SVG untinted at its document size and hands it to scopeView's listener
        // together with the inflated layout. Nothing is added to thicknessFrame here.
        if (content.isEmpty()) return
        if (thicknessFrame.childCount > 0) {
            thicknessFrame.removeAllViews()
        }

        val hintHex = hintColorHex ?: "#FFFFFF"
        cardHintColor = Color.parseColor(hintHex)
        cardHintOpacity = opacity

        // Inflated with no parent, so the root's XML layout params are not applied at this point.
        val svgView =
            LayoutInflater.from(context).inflate(R.layout.frame_guide_card_layout, null, false)
        val child = svgView.findViewById<AppCompatImageView>(R.id.frame_guide_card)

        try {
            val decoded = Base64.decode(content, Base64.DEFAULT)
            val svgString = String(decoded, Charsets.UTF_8)
            val svg = SVG.getFromString(svgString)
            val bitmap = Bitmap.createBitmap(
                svg.documentWidth.toInt(), svg.documentHeight.toInt(), Bitmap.Config.ARGB_8888
            )
            svg.renderToCanvas(Canvas(bitmap))
            // The listener receives the bitmap, the image view, its root and this OCRView; a parse
            // or size failure skips the registration.
            scopeView.setOCRCardScopeViewListener(
                OCRViewScopeListener(
                    bitmap,
                    child,
                    svgView,
                    this
                )
            )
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
     * Triggers front/back flip animation.
     */
    fun rotateCard(state: AnimationState) {
        // Each non-STOP direction forces anti-fraud mode, shows one arrow with its text, enables
        // hint avoidance and starts the matching flip.
        Timber.d("[OCRView Animation] rotateCard() called - state=$state, startDelay=${0L}, isPass=$isPass")

        // In OCR mode, STOP cancels the flip and returns to scanning with the indicator and card
        // hidden; in anti-fraud mode, STOP changes nothing.
        if (state == AnimationState.STOP) {
            Timber.d("[OCRView Animation] STOP - ignoring (used for StateFlow reset)")
            if (!antiFraudMode) {
                rotateAnimator?.cancel()
                onOCRMode()
                containerRotateIndicator.visibility = GONE
                imgCard.visibility = GONE
            }
            return
        }
        // isPass is cleared first, so a flip requested after a pass is not blocked in
        // animateCardRotation.
        isPass = false
        onAntiFraudMode()
        containerRotateIndicator.visibility = VISIBLE
        // Both arrows are hidden first, so exactly one is visible after the direction switch
        // below.
        imgRotateDirectionLeft.visibility = GONE
        imgRotateDirectionRight.visibility = GONE

        when (state) {
            AnimationState.TURN_LEFT -> {
                imgRotateDirectionLeft.visibility = VISIBLE
                imgRotateDirectionLeft.setImageResource(R.drawable.ic_rotate_arrow_left)
                // Each text comes from the configured fraudScanHintText, and a literal fallback is
                // used when the config or the field is null.
                val msg = fraudScanHintText?.leftText ?: "向左翻轉"
                txtRotateHint.text = msg
            }

            AnimationState.TURN_RIGHT -> {
                imgRotateDirectionRight.visibility = VISIBLE
                imgRotateDirectionRight.setImageResource(R.drawable.ic_rotate_arrow_right)
                val msg = fraudScanHintText?.rightText ?: "向右翻轉"
                txtRotateHint.text = msg
            }

            AnimationState.TURN_UP -> {
                imgRotateDirectionLeft.visibility = VISIBLE
                imgRotateDirectionLeft.setImageResource(R.drawable.ic_rotate_arrow_up)
                val msg = fraudScanHintText?.upText ?: "向上翻轉"
                txtRotateHint.text = msg
            }

            AnimationState.TURN_DOWN -> {
                imgRotateDirectionRight.visibility = VISIBLE
                imgRotateDirectionRight.setImageResource(R.drawable.ic_rotate_arrow_down)
                val msg = fraudScanHintText?.downText ?: "向下翻轉"
                txtRotateHint.text = msg
            }

            else -> containerRotateIndicator.visibility = GONE
        }

        // The card image is shown for every non-STOP state, including ones that get no animation.
        imgCard.visibility = VISIBLE
        // 封裝函數會在內部檢查 hintAdjusted 避免重複
        if (!hintAdjusted) {
            // Backs up the text positions and pads them on tall screens before the card starts
            // moving.
            enableHintAvoidance()
        }

        when (state) {
            AnimationState.TURN_LEFT -> {
                Timber.d("[OCRView Animation] Starting LEFT animation")
                // Left and right rotate around Y by -20 and 20 degrees, and up and down rotate
                // around X by 20 and -20 degrees.
                animateCardRotation("rotationY", -20f, state)
            }

            AnimationState.TURN_RIGHT -> {
                Timber.d("[OCRView Animation] Starting RIGHT animation")
                animateCardRotation("rotationY", 20f, state)
            }

            AnimationState.TURN_UP -> {
                Timber.d("[OCRView Animation] Starting UP animation")
                animateCardRotation("rotationX", 20f, state)
            }

            AnimationState.TURN_DOWN -> {
                Timber.d("[OCRView Animation] Starting DOWN animation")
                animateCardRotation("rotationX", -20f, state)
            }

            else -> {
                Timber.d("[OCRView Animation] No animation for state=$state")
            }
        }
    }

    /**
     * Guide card position and size, recorded once in onOCRMode
     */
    data class FrameInfo(
        val x: Float,           // frameGuideCard x
        val y: Float,           // frameGuideCard y
        val width: Int,         // frameGuideCard 原始寬度
        val height: Int         // frameGuideCard 原始高度
    )

    /**
     * One snapshot of a text view's vertical margins and constraint anchors, used by
     * enableHintAvoidance and restoreHintPositions.
     */
    private data class TextPositionBackup(
        val topMargin: Int,
        val bottomMargin: Int,
        val topToBottom: Int,
        val bottomToTop: Int
    )

    private companion object {
        /**
         * A null color falls back to black, a null alpha to fully opaque, and a null radius to
         * 0dp. For example, a 0.5 alpha gives an alpha byte of 127 over the parsed RGB.
         */
        private fun createRoundedBackground(
            colorHex: String?,
            cornerRadius: Int?,
            alpha: Float?
        ): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE

                val baseColor = if (colorHex != null) Color.parseColor(colorHex) else Color.BLACK
                val safeAlpha = alpha ?: 1f
                setColor(
                    Color.argb(
                        (safeAlpha * 255).toInt(),
                        Color.red(baseColor),
                        Color.green(baseColor),
                        Color.blue(baseColor)
                    )
                )
                // The radius is converted from dp to pixels with getDp before it is set.
                this.cornerRadius = (cornerRadius ?: 0).getDp().toFloat()
            }
        }
    }
}
