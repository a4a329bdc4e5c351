package com.solsato.lib.ocr.step_flow

import android.graphics.Bitmap
import android.util.Base64

import com.solsato.common.AuthMeCrypt
import com.solsato.enginelib.engine.AuthmeEngine
import com.solsato.enginelib.engine.IDCardAntiFraudDebugInfo
import com.solsato.enginelib.engine.IDCardAntiFraudDebugInfoSetting
import com.solsato.enginelib.engine.IDCardAntiFraudModelsPath
import com.solsato.enginelib.engine.IDCardAntiFraudResult
import com.solsato.enginelib.engine.IDCardAntiFraudService
import com.solsato.enginelib.engine.IDCardAntiFraudStage
import com.solsato.enginelib.engine.IDCardAntiFraudStageSetting
import com.solsato.enginelib.engine.IDCardAntiFraudStatus
import com.solsato.enginelib.model.AuthmeQuadrilateral
import com.solsato.enginelib.model.AuthmeRectFloat
import com.solsato.enginelib.model.AuthmeSize
import com.solsato.enginelib.model.ServiceROI
import com.solsato.enginelib.model.ServiceUIParams
import com.solsato.lib.AuthMe
import com.solsato.lib.IMAGE_CAPTURE_SIZE
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.data.api.response.UploadImageType
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.EngineRunResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.utils.toBase64

import java.io.IOException

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.withIndex
import kotlinx.coroutines.launch

import timber.log.Timber

class AntiFraudFlow(
    private val repository: IOCRRepository,
    private val modelFactory: ModelFactory,
    private val analyzer: ImageAnalyzer,
) : StepFlow(repository = repository) {

    override val cardType = Card.OCRRequestType.TWN_IDCard_Front
    override val scanType = ScanType.TWN_IDCard
    private val _animationState = MutableStateFlow(AnimationState.STOP)
    override val animationState: Flow<AnimationState> = _animationState

    /**
     * Request that the current animation fade out gracefully.
     * Emitted on interruptions and on entering P1-1 / P2-OCR.
     */
    private val _fadeOutRequest = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val fadeOutRequest: SharedFlow<Unit> = _fadeOutRequest.asSharedFlow()

    /**
     * ROI for card frame overlay.
     * null = not set yet, FloatArray = ROI coordinates [x1,y1,x2,y2,x3,y3,x4,y4]
     *
     * Set to cardMatchRoi whenever a stage animation is triggered.
     */
    private val _cardRoi = MutableStateFlow<FloatArray?>(null)
    val cardRoi: Flow<FloatArray?> = _cardRoi

    // Detection-status-driven border color state.
    private val _frameState = MutableStateFlow(FrameState.UNDETECTED)
    @Suppress("unused")
    val frameState: StateFlow<FrameState> = _frameState.asStateFlow()

    /**
     * 5-phase UX state machine.
     * Transitions via [enterPhase] — listed order in [UxPhase] documents the forward sequence.
     */
    private val _uxPhase = MutableStateFlow(UxPhase.P0_PRE)
    @Suppress("unused")
    val uxPhase: StateFlow<UxPhase> = _uxPhase.asStateFlow()

    /**
     * Written by jobs on the Main scope and read in the IO frame flow, hence volatile.
     */
    @Volatile
    private var isInStagePassBuffer = false

    override var fps: Int = 2

    private var engineService: IDCardAntiFraudService? = null

    private var remoteParams: InitScanParameter? = null

    /**
     * Whether engine results drive stage / phase processing.
     * Set by [enableAnimationStates]; read from the frame-processing coroutine.
     */
    @Volatile
    private var shouldEmitAnimationStates = false

    private var lastStageChangeTime: Long = 0
    private val STAGE_COOLDOWN_MS = 4000L
    private var previousStage: IDCardAntiFraudStage? = null
    private var stageDetectionCount = 0
    private var currentStageTriggered = false
    private var justPassedStage = false
    private var lastShownStage: IDCardAntiFraudStage? = null
    /**
     * All phase and animation timers run on Main, while processStageChange runs on the IO frame
     * flow.
     */
    private val animationReplayScope = CoroutineScope(Dispatchers.Main + Job())
    private var animationReplayJob: kotlinx.coroutines.Job? = null
    private val ANIMATION_REPLAY_DELAY_MS = 4000L
    private var currentAnimationStage: IDCardAntiFraudStage? = null
    @Volatile
    private var isAnimationPlaying = false
    private var stagePassBufferJob: kotlinx.coroutines.Job? = null
    private val STAGE_PASS_BUFFER_MS = 2000L

    /** Time of the most recent frame where the card was detected. */
    @Volatile
    private var lastCardSightingTime = 0L
    /** Job that returns P1-2 → P1-1 after a sustained card-lost period. */
    private var cardLostGraceJob: kotlinx.coroutines.Job? = null
    /** Job that delays P0 → P1-1 after [enableAnimationStates]. */
    private var initialPhaseDelayJob: kotlinx.coroutines.Job? = null
    /** Job that releases the frame state to UNDETECTED 2s after a P2-OCR entry. */
    private var finishMaskHoldJob: kotlinx.coroutines.Job? = null

    /** Timestamp (ms) until which [isHintMessageLocked] treats the hint message as frozen. Set on phase entry. */
    @Volatile
    private var messageHintLockedUntilMs: Long = 0L

    /** Engine [IDCardAntiFraudStage] last seen in P1-2. Suppresses duplicate-stage handling. */
    @Volatile
    private var lastPulsedFraudStage: IDCardAntiFraudStage? = null

    /** Latch that flips true once the first rotate hint has fired. */
    @Volatile
    private var hasShownFirstRotateHint = false

    /** One-shot timer for the first rotate hint (1-second delay). */
    private var firstRotateHintJob: kotlinx.coroutines.Job? = null

    /**
     * Rotate-axis alternation counter, mapped to a direction by [AntiFraudTimings.rotateDirectionForPlayCount].
     * Incremented in [triggerStageAnimation], reset in [finish].
     */
    @Volatile
    private var rotateHintPlayCount = 0

    /**
     * Switches the UX phase and runs the entry actions of the target phase.
     * Emits a breadcrumb so P-phase jumps can be correlated with the engine logs.
     */
    private fun enterPhase(target: UxPhase, reason: String = "unknown") {
        val from = _uxPhase.value
        // Re-entering the current phase is a no-op, so entry actions such as the reset and monitor
        // restart for P1-1 never run twice in a row.
        if (from == target) return
        Timber.d("[AntiFraud Phase] $from → $target ($reason)")

        // Entry actions per target phase; `when` forces exhaustive coverage.
        when (target) {
            UxPhase.P0_PRE -> Unit // initial state; no side-effects on entry

            UxPhase.P1_1_ALIGN -> {
                stopAnimationReplayTimer()
                stagePassBufferJob?.cancel()
                firstRotateHintJob?.cancel()
                finishMaskHoldJob?.cancel()
                isInStagePassBuffer = false
                messageHintLockedUntilMs = 0L
                _animationState.value = AnimationState.STOP
                // With no replay and one buffer slot, tryEmit does not suspend. A request made
                // with no collector is lost, and a second one while the slot is full is dropped.
                _fadeOutRequest.tryEmit(Unit)
                _frameState.value = FrameState.UNDETECTED
                lastPulsedFraudStage = null
                hasShownFirstRotateHint = false
                isAnimationPlaying = false
                currentStageTriggered = false
                previousStage = null
                stageDetectionCount = 0
                lastStageChangeTime = 0L
                justPassedStage = false
                lastShownStage = null
                currentAnimationStage = null
                // This runs last, so the monitor starts from a fresh sighting time after all state
                // above has been reset.
                startCardLostGraceMonitor()
            }

            UxPhase.P1_2_FLIP -> {
                // P1-2 shows the frame as detected as soon as the card is first seen, before any
                // hint plays.
                _frameState.value = FrameState.DETECTED
                messageHintLockedUntilMs = Long.MAX_VALUE  // sentinel: locked until the next phase entry resets it
            }

            UxPhase.P2_OCR -> {
                stopAnimationReplayTimer()
                stopCardLostGraceMonitor()
                stagePassBufferJob?.cancel()
                firstRotateHintJob?.cancel()
                isInStagePassBuffer = false
                _animationState.value = AnimationState.STOP
                _fadeOutRequest.tryEmit(Unit)
                lastPulsedFraudStage = null
                // Hints stay locked for 3000 ms after P2-OCR entry. This outlasts the 2000 ms
                // detected-frame hold below.
                messageHintLockedUntilMs = System.currentTimeMillis() + AntiFraudTimings.OCR_SCAN_MESSAGE_LOCK_MS
                _frameState.value = FrameState.DETECTED
                // Hold the detected frame state for 2s, then release it.
                finishMaskHoldJob?.cancel()
                finishMaskHoldJob = animationReplayScope.launch {
                    kotlinx.coroutines.delay(AntiFraudTimings.FINISH_MASK_HOLD_MS)
                    _frameState.value = FrameState.UNDETECTED
                }
            }

            UxPhase.P3_RESULT -> {
                // Terminal state; no side-effects on entry.
            }
        }
        // The phase value changes only after the entry actions run, so code inside them still sees
        // the old phase.
        _uxPhase.value = target
    }

    /**
     * Launch a monitor coroutine that returns P1-2 → P1-1 after a sustained card-lost period.
     * Cancellable by [stopCardLostGraceMonitor] on any exit transition.
     */
    private fun startCardLostGraceMonitor() {
        stopCardLostGraceMonitor()
        lastCardSightingTime = System.currentTimeMillis()
        cardLostGraceJob = animationReplayScope.launch {
            // Polls every 500 ms, so card loss is acted on between 3000 and about 3500 ms after
            // the last sighting. Phases other than P1-2 are ignored.
            while (isRunning && _uxPhase.value != UxPhase.P2_OCR) {
                kotlinx.coroutines.delay(500)
                if (_uxPhase.value != UxPhase.P1_2_FLIP) continue
                val sinceSighting = System.currentTimeMillis() - lastCardSightingTime
                if (sinceSighting >= AntiFraudTimings.CARD_LOST_GRACE_MS) {
                    Timber.d("[AntiFraud Monitor] Card lost for ${sinceSighting}ms, returning to P1-1")
                    // Entering P1-1 restarts the monitor, which cancels this job. It then ends at
                    // its next delay.
                    enterPhase(UxPhase.P1_1_ALIGN, "cardLostGrace timeout")
                }
            }
        }
    }

    private fun stopCardLostGraceMonitor() {
        cardLostGraceJob?.cancel()
        cardLostGraceJob = null
    }

    /**
     * Classify whether the engine status represents a card the user has actively positioned.
     * Used by P1-1 → P1-2 transition: any of Pass / StagePass / NeedDeformation* counts as "card seen".
     */
    private fun isCardSighted(status: IDCardAntiFraudStatus): Boolean = when (status) {
        IDCardAntiFraudStatus.IDCardFraud_Pass,
        IDCardAntiFraudStatus.IDCardFraud_StagePass,
        IDCardAntiFraudStatus.IDCardFraud_NeedDeformationFrontal,
        IDCardAntiFraudStatus.IDCardFraud_NeedDeformationLeft,
        IDCardAntiFraudStatus.IDCardFraud_NeedDeformationRight,
        IDCardAntiFraudStatus.IDCardFraud_NeedDeformationUp,
        IDCardAntiFraudStatus.IDCardFraud_NeedDeformationDown -> true
        else -> false
    }

    /**
     * Drives UX phase transitions from the native algorithm's current stage and status.
     */
    private fun processStageChange(
        currentStage: IDCardAntiFraudStage,
        status: IDCardAntiFraudStatus,
        frameTime: Long
    ) {
        Timber.d("[AntiFraud State] #$imageIndex stage=$currentStage status=$status phase=${_uxPhase.value} firstHint=$hasShownFirstRotateHint pulsedStage=$lastPulsedFraudStage (${frameTime}ms)")

        // P1-1 → P1-2 transition: first card sighting enters P1-2 and schedules the first rotate hint.
        // Session resets via enterPhase(P1_1_ALIGN) on init/interruption/card-lost.
        if (isCardSighted(status)) {
            // Every sighted frame refreshes this time. The card-lost monitor and the first-hint
            // check measure against it.
            lastCardSightingTime = System.currentTimeMillis()
            if (_uxPhase.value == UxPhase.P1_1_ALIGN) {
                enterPhase(UxPhase.P1_2_FLIP, "first card sighting: status=$status")
                scheduleFirstRotateHint()
                // The first sighting frame returns early, so its stage, Done included, is not
                // handled here. run() still reacts to Done on its own.
                return
            }
        }

        // Done moves to P2-OCR from any phase, including P0, since stage processing is enabled
        // before P1-1 is entered.
        if (currentStage == IDCardAntiFraudStage.Done) {
            Timber.d("[AntiFraud Done] #$imageIndex DONE stage detected (${frameTime}ms)")
            enterPhase(UxPhase.P2_OCR, "stage=Done")
            return
        }

        // Remember each new stage seen in P1-2; once the first hint has been shown, new stages are debounced.
        if (_uxPhase.value == UxPhase.P1_2_FLIP &&
            lastPulsedFraudStage != currentStage
        ) {
            lastPulsedFraudStage = currentStage
            if (hasShownFirstRotateHint) {
                Timber.d("[AntiFraud] stage=$currentStage debounced (firstHint already shown)")
                return
            }
        }
    }

    /**
     * Triggers the first rotate animation 1000ms after P1-1 → P1-2 entry, unless the card was lost
     * meanwhile. Cancelled by any exit from P1-2.
     */
    private fun scheduleFirstRotateHint() {
        if (hasShownFirstRotateHint) return
        firstRotateHintJob?.cancel()
        firstRotateHintJob = animationReplayScope.launch {
            kotlinx.coroutines.delay(AntiFraudTimings.P1_TO_P2_BUFFER_MS)
            val sinceSighting = System.currentTimeMillis() - lastCardSightingTime
            // A sighting must have been seen within the last 1000 ms. At fps 2, frames arrive
            // about every 500 ms, so one missed frame does not revert, but two do.
            if (sinceSighting > AntiFraudTimings.P1_TO_P2_SIGHTING_TOLERANCE_MS) {
                // Card went away during the 1s buffer — revert to P1-1 rather than hint for an absent card.
                Timber.d("[AntiFraud P1ToP2Buffer] Card lost during buffer (sinceSighting=${sinceSighting}ms), reverting to P1-1")
                enterPhase(UxPhase.P1_1_ALIGN, "p1ToP2Buffer card lost")
                return@launch
            }
            // The first hint always uses the Frontal stage. After that, stages come from
            // getNextStage.
            triggerStageAnimation(IDCardAntiFraudStage.Frontal, "firstRotateHint")
        }
    }

    /**
     * Get the next stage in the rotation sequence:
     * Left → Right → Up → Down → (loop back to Left)
     */
    private fun getNextStage(current: IDCardAntiFraudStage): IDCardAntiFraudStage {
        return when (current) {
            IDCardAntiFraudStage.Left -> IDCardAntiFraudStage.Right
            IDCardAntiFraudStage.Right -> IDCardAntiFraudStage.Up
            IDCardAntiFraudStage.Up -> IDCardAntiFraudStage.Down
            IDCardAntiFraudStage.Down -> IDCardAntiFraudStage.Left
            else -> IDCardAntiFraudStage.Left
        }
    }

    private fun startStagePassBuffer(passedStage: IDCardAntiFraudStage) {
        // Cancel any existing buffer job
        stagePassBufferJob?.cancel()

        Timber.d("[AntiFraud Buffer] ========================================")
        Timber.d("[AntiFraud Buffer] Stage $passedStage passed, starting buffer")

        // Set flag to skip frame analysis during buffer
        isInStagePassBuffer = true

        // Stage passed — mark the frame as detected
        _frameState.value = FrameState.DETECTED

        stagePassBufferJob = animationReplayScope.launch {
            try {
                _animationState.value = AnimationState.STOP
                kotlinx.coroutines.delay(STAGE_PASS_BUFFER_MS)
                // Left, Right, Up and Down cycle in order. Frontal and any other stage lead to
                // Left.
                val nextStage = getNextStage(passedStage)
                triggerStageAnimation(nextStage, "stagePassBuffer")
                currentStageTriggered = true
                lastShownStage = nextStage
                isInStagePassBuffer = false
                justPassedStage = false
            } catch (e: Exception) {
                Timber.e(e, "[AntiFraud Buffer] Error: ${e.message}")
            }
        }
    }

    /**
     * Centralized helper to trigger the rotate animation with proper state reset.
     * Sets cardRoi to cardMatchRoi and picks the rotate axis from the play count.
     *
     * @param caller For logging - indicates what triggered this animation
     */
    private fun triggerStageAnimation(stage: IDCardAntiFraudStage, caller: String = "unknown") {
        // Only the stage-pass buffer may interrupt a playing animation. Replay timers and the
        // first hint are dropped while one plays.
        if (isAnimationPlaying && caller != "stagePassBuffer") {
            return
        }
        // Rotate-axis selection: the counter is incremented on every triggered animation.
        rotateHintPlayCount += 1
        val direction = AntiFraudTimings.rotateDirectionForPlayCount(rotateHintPlayCount)
        val animationState = when (direction) {
            AntiFraudTimings.RotateDirection.UP_DOWN -> AnimationState.TURN_UP_DOWN
            AntiFraudTimings.RotateDirection.LEFT_RIGHT -> AnimationState.TURN_LEFT_RIGHT
        }
        Timber.d("[AntiFraud Animation] playCount=$rotateHintPlayCount direction=$direction caller=$caller")

        // Mark the first rotate hint as shown; processStageChange debounces on this latch.
        hasShownFirstRotateHint = true

        isAnimationPlaying = true
        _cardRoi.value = cardMatchRoi
        // StateFlow ignores assigning an equal value, so repeating the same TURN_* state needs
        // this STOP in between.
        _animationState.value = AnimationState.STOP
        // Assign after STOP so the new state is always emitted as a change
        _animationState.value = animationState
        // onAnimationComplete reads this to decide which stage to replay.
        currentAnimationStage = stage
    }

    private fun startAnimationReplayTimer(stage: IDCardAntiFraudStage) {
        stopAnimationReplayTimer()
        Timber.d("[AntiFraud Timer] startAnimationReplayTimer() - stage=$stage, will replay in ${ANIMATION_REPLAY_DELAY_MS}ms")

        animationReplayJob = animationReplayScope.launch {
            // The replay goes through triggerStageAnimation as timerReplay, so it is ignored if
            // another animation started meanwhile.
            kotlinx.coroutines.delay(ANIMATION_REPLAY_DELAY_MS)
            Timber.d("[AntiFraud Timer] REPLAY NOW - stage=$stage (auto-replay from animation end)")
            triggerStageAnimation(stage, "timerReplay")
        }
    }

    private fun stopAnimationReplayTimer() {
        if (animationReplayJob != null) {
            Timber.d("[AntiFraud Timer] stopAnimationReplayTimer() - cancelling timer")
        }
        animationReplayJob?.cancel()
        animationReplayJob = null
    }

    /**
     * Whether the hint message should ignore clear/hint calls: indefinitely while in P1-2,
     * and for 3s after entering P2-OCR.
     */
    fun isHintMessageLocked(): Boolean {
        // The volatile field is read once, so all three checks see the same value.
        val until = messageHintLockedUntilMs
        // 0 means unlocked, Long.MAX_VALUE means locked until the next phase entry, and any other
        // value is an expiry time in ms.
        if (until == 0L) return false
        if (until == Long.MAX_VALUE) return true
        return System.currentTimeMillis() < until
    }

    /**
     * User interruption started.
     * - Cancel the replay timer, card-lost monitor and pending phase jobs.
     * - Stop the rotate animation and request a fade-out.
     */
    fun handleInterruptionStarted() {
        Timber.d("[AntiFraud Interruption] STARTED — pausing timers/animation")
        stopAnimationReplayTimer()
        stopCardLostGraceMonitor()
        stagePassBufferJob?.cancel()
        firstRotateHintJob?.cancel()
        finishMaskHoldJob?.cancel()
        isInStagePassBuffer = false
        _animationState.value = AnimationState.STOP
        _fadeOutRequest.tryEmit(Unit)
    }

    /**
     * User interruption ended (resume).
     * Reconcile phase to P1-1 so the next frame re-enters hint-drawing flow. Stale background-time
     * timers are not resumed — the grace monitor restarts on P1-1 entry.
     */
    fun handleInterruptionEnded() {
        Timber.d("[AntiFraud Interruption] ENDED — reconciling to P1-1")
        // The time spent interrupted is not counted as card loss by the restarted monitor.
        lastCardSightingTime = System.currentTimeMillis()
        // P0 is left to the pending enableAnimationStates delay, and P2-OCR is not pulled back
        // once OCR has started.
        if (_uxPhase.value == UxPhase.P0_PRE || _uxPhase.value == UxPhase.P2_OCR) return
        enterPhase(UxPhase.P1_1_ALIGN, "interruption ended")
    }

    override suspend fun prepareEngine() {
        engineService = modelFactory.prepareAntiFraud()
    }

    override suspend fun init(remoteParams: InitScanParameter) {
        this.remoteParams = remoteParams
    }

    /**
     * Called externally to enable engine-driven stage processing.
     * Enters P1-1 after a 400ms delay.
     */
    fun enableAnimationStates() {
        // Stage processing starts at once, while the phase stays P0 for 400 ms. During that window
        // only the Done check can change the phase.
        shouldEmitAnimationStates = true
        initialPhaseDelayJob?.cancel()
        initialPhaseDelayJob = animationReplayScope.launch {
            kotlinx.coroutines.delay(AntiFraudTimings.PRE_P1_ALIGN_DELAY_MS)
            enterPhase(UxPhase.P1_1_ALIGN, "enableAnimationStates() post-delay")
        }
        Timber.d("[AntiFraud] P0 → P1_1_ALIGN scheduled (400ms delay)")
    }

    /**
     * Called when a TURN_* animation finishes.
     * Starts a 4-second timer that will replay the animation for the current animation stage,
     * unless the flow has stopped or the stage is Done.
     */
    fun onAnimationComplete() {
        val stage = currentAnimationStage
        Timber.d("[AntiFraud Animation] onAnimationComplete() - currentAnimationStage=$stage, isRunning=$isRunning")

        // Animation has finished playing, allow new animations now
        isAnimationPlaying = false
        Timber.d("[AntiFraud Animation] ✅ isAnimationPlaying = false")

        if (!isRunning) {
            Timber.d("[AntiFraud Animation] ⚠️ Flow stopped, not starting replay timer")
            return
        }

        // Guard: stage must be set and not Done
        if (stage == null || stage == IDCardAntiFraudStage.Done) {
            if (stage == IDCardAntiFraudStage.Done) {
                Timber.d("[AntiFraud Animation] ⚠️ Stage is Done, not starting replay timer")
            } else {
                Timber.w("[AntiFraud Animation] ⚠️ currentAnimationStage is null, cannot start timer")
            }
            return
        }

        // Playback completion always arms the replay timer, regardless of the engine status.
        Timber.d("[AntiFraud Animation] Starting ${ANIMATION_REPLAY_DELAY_MS}ms replay timer for stage=$stage")
        startAnimationReplayTimer(stage)
    }

    @OptIn(FlowPreview::class)
    override fun run(): Flow<EngineRunResult> {
        // The sampling period comes from fps as it stands when run() is called, so start() must
        // set fps first. For example, maxFps 5 gives 200 ms and the default 2 gives 500 ms. A
        // value of 0 or below turns sampling off, and every frame is processed.
        val interval = if (fps > 0 ) 1000L/fps else 0L

        return analyzer.bitmapFlow
            .takeWhile { isRunning }
            .run { if( interval > 0) sample(interval.milliseconds) else this }
            .withIndex()
            .mapNotNull { (index, image) ->
                // Skip frame processing during StagePass buffer period
                // This prevents showing outdated state from engine
                if (isInStagePassBuffer) {
                    Timber.d("[AntiFraud Buffer] Skipping frame #$index - in buffer period")
                    return@mapNotNull null
                }

                val frameStartTime = System.currentTimeMillis()
                imageIndex = index
                val rawImage = image
                // The engine runs on a copy, and that copy is returned in EngineRunResult, while
                // rawImage is the one encoded for upload. A null config falls back to ARGB_8888.
                val bitmap = image.copy(image.config ?: Bitmap.Config.ARGB_8888, false)
                val fraudResult = IDCardAntiFraudResult()
                // Before prepareEngine() has set the service, frames are dropped. imageIndex has
                // still advanced by then.
                val service = engineService ?: return@mapNotNull null
                service.exec(bitmap, fraudResult)
                val result = EngineServiceResult.AntiFraud(fraudResult)

                // Process stage changes only when enabled via enableAnimationStates()
                if (shouldEmitAnimationStates) {
                    val processingTime = System.currentTimeMillis() - frameStartTime
                    processStageChange(
                        currentStage = fraudResult.stage,
                        status = fraudResult.status,
                        frameTime = processingTime
                    )
                }

                if( fraudResult.stage == IDCardAntiFraudStage.Done) {
                    Timber.d("[AntiFraud Flow] Done stage reached, processing final report")
                    // Clearing isRunning before stop() lets takeWhile end the flow after this Done
                    // frame.
                    isRunning = false
                    val data = mutableMapOf<String, Any>()
                    data["index"] = imageIndex

                    // stop() also cancels the phase timers, so the Done frame both finishes the
                    // engine session and silences the UI jobs.
                    val reportJson = stop() // native report json
                    val reportData = if( AuthMeCrypt.ocrShouldEncrypt )
                        String(Base64.decode(reportJson, Base64.DEFAULT)) else reportJson ?: ""
                    data["report"] = reportData

                    // The Done frame is uploaded at quality 100 together with the report. Key
                    // frames below use quality 85 and carry no report.
                    val imageBase64 = rawImage.toBase64(quality = 100)
                    uploadImage(UploadImageType.Fraud, imageBase64, data)
                } else {
                    // The remote collectAllFrames value wins whenever it is present. The global
                    // AuthMe flag is used only when it is null.
                    val shouldUploadFullFrame = remoteParams?.fraud?.collectAllFrames
                        ?: AuthMe.isFullFrameEnabled()
                    if (shouldUploadFullFrame && fraudResult.isKeyFrame) {
                        val imageBase64 = rawImage.toBase64(quality = 85)
                        uploadImage(UploadImageType.Fraud, imageBase64)
                    }
                }
                EngineRunResult(result, bitmap)
            }
            .flowOn(Dispatchers.IO)
    }

    override suspend fun start() {
        isRunning = true
        val fraudParam = remoteParams?.fraud ?: InitScanParameter.Fraud()
        // fps must be set here, before run() reads it to choose the sample interval.
        fps = fraudParam.maxFps

        if (engineService != null) {
            val models = IDCardAntiFraudModelsPath().apply {
                // The modelPath entries map by fixed position, indexes 0 to 4, onto the five model
                // fields.
                ocr00 = engineService?.modelPath?.get(0) ?: ""
                ocr01 = engineService?.modelPath?.get(1) ?: ""
                ocr01fb = engineService?.modelPath?.get(2) ?: ""
                idcardantifraud00 = engineService?.modelPath?.get(3) ?: ""
                ocr03 = engineService?.modelPath?.get(4) ?: ""
            }

            val params = ServiceUIParams().apply {
                mirror = false
                size = AuthmeSize(IMAGE_CAPTURE_SIZE.width, IMAGE_CAPTURE_SIZE.height)
                rect = AuthmeRectFloat(0f, 0f, 1f, 1f)
            }

            val fraudStage = IDCardAntiFraudStageSetting().apply {
                // stageNum matches the size of stages, a single Frontal stage.
                stageNum = 1
                stages = listOf(IDCardAntiFraudStage.Frontal)
            }

            val uiRoi = ServiceROI().apply {
                // The points are normalised to the full frame set in params.rect. They go
                // top-left, top-right, bottom-right and bottom-left, spanning 5 to 95 percent
                // across and 36 to 64 percent down.
                pointNumber = 4
                points[0].x = 0.05f
                points[0].y = 0.36f
                points[1].x = 0.95f
                points[1].y = 0.36f
                points[2].x = 0.95f
                points[2].y = 0.64f
                points[3].x = 0.05f
                points[3].y = 0.64f
            }

            val initCode = engineService?.init(models, params, uiRoi, fraudStage)
            // Any non-zero init code aborts start, and no parameters are read or set.
            if (initCode == null || initCode != 0) {
                throw IOException("Start Fraud service failed: $initCode")
            }

            // Set report key (empty when OCR output is encrypted)
            pubKey?.let {
                if (AuthMeCrypt.ocrShouldEncrypt) {
                    AuthmeEngine.reportKey = ""
                } else {
                    AuthmeEngine.reportKey = it
                }
            }

            // Get current parameters
            val fraudDebugSetting = IDCardAntiFraudDebugInfoSetting()
            val fraudDebugInfo = IDCardAntiFraudDebugInfo()
            // getParam fills params in place. The debug call below then only adds output settings.
            engineService?.getParam(fraudDebugInfo.params)

            // Enable parameter output
            fraudDebugSetting.outputParams = true
            engineService?.getDebugInfo(fraudDebugSetting, fraudDebugInfo)

            // Log parameters BEFORE setParam (should be default values)
            Timber.d("[AntiFraud Params] ========== BEFORE setParam ==========")
            Timber.d("[AntiFraud Params] timeoutSec: ${fraudDebugInfo.params.timeoutSec}")
            Timber.d("[AntiFraud Params] cardType: $cardType")
            try {
                Timber.d("[AntiFraud Params] imageThicknessTh: ${fraudDebugInfo.params.imageThicknessTh}")
                Timber.d("[AntiFraud Params] cardMatchTh: ${fraudDebugInfo.params.cardMatchTh}")
                Timber.d("[AntiFraud Params] cardDeformationTh: ${fraudDebugInfo.params.cardDeformationTh}")
            } catch (e: Exception) {
                Timber.d("[AntiFraud Params] (some properties not available: ${e.message})")
            }
            Timber.d("[AntiFraud Params] ====================================")

            // Set timeout
            fraudDebugInfo.params.timeoutSec = remoteParams?.fraud?.totalTimeout ?: 40
            engineService?.setParam(fraudDebugInfo.params)

            // Log parameters AFTER setParam (should reflect new values)
            engineService?.getParam(fraudDebugInfo.params)
            Timber.d("[AntiFraud Params] ========== AFTER setParam ==========")
            Timber.d("[AntiFraud Params] timeoutSec: ${fraudDebugInfo.params.timeoutSec}")
            Timber.d("[AntiFraud Params] cardType: $cardType")
            try {
                Timber.d("[AntiFraud Params] imageThicknessTh: ${fraudDebugInfo.params.imageThicknessTh}")
                Timber.d("[AntiFraud Params] cardMatchTh: ${fraudDebugInfo.params.cardMatchTh}")
                Timber.d("[AntiFraud Params] cardDeformationTh: ${fraudDebugInfo.params.cardDeformationTh}")
            } catch (e: Exception) {
                Timber.d("[AntiFraud Params] (some properties not available: ${e.message})")
            }
            Timber.d("[AntiFraud Params] ====================================")
        }
    }

    override suspend fun resume() {
        isRunning = true
    }

    override suspend fun pause() {
        isRunning = false
    }

    override suspend fun stop(): String? {
        isRunning = false
        // fps goes back to the default of 2 for the next run.
        fps = 2

        // Clean up animation timer
        stopAnimationReplayTimer()
        stopCardLostGraceMonitor()
        initialPhaseDelayJob?.cancel()
        stagePassBufferJob?.cancel()
        firstRotateHintJob?.cancel()
        finishMaskHoldJob?.cancel()

        engineService?.stop()
        // The report is read only after the engine has stopped, and a missing report becomes an
        // empty string.
        jsonReport = engineService?.jsonReport ?: ""
        return jsonReport
    }

    /**
     * Card match ROI of the engine as [x1,y1,x2,y2,x3,y3,x4,y4] for UI rendering.
     * Falls back to a default ROI when the engine is not available.
     */
    override val cardMatchRoi: FloatArray
        get() {
            // Each access queries the engine afresh. Points are flattened in p1 to p4 order,
            // matching the x,y pairs of cardRoi.
            engineService?.let { service ->
                // Define algorithm parameters
                val debugInfoSetting = IDCardAntiFraudDebugInfoSetting()
                val debugInfo = IDCardAntiFraudDebugInfo()

                // Configure to get cardmatchroi in quadrilateral format (AuthmeQuadrilateral with 4 points)
                debugInfoSetting.outputAnalysisRoi = true
                debugInfoSetting.outputCardMatchRoi = true

                // Call getDebugInfo with the settings
                service.getDebugInfo(debugInfoSetting, debugInfo)

                // Read AuthmeQuadrilateral structure: p1, p2, p3, p4 are AuthmePointFloat with x, y coordinates
                val quad: AuthmeQuadrilateral = debugInfo.cardMatchRoi
                return floatArrayOf(
                    quad.p1.x, quad.p1.y,
                    quad.p2.x, quad.p2.y,
                    quad.p3.x, quad.p3.y,
                    quad.p4.x, quad.p4.y
                )
            }

            // Engine not available
            return floatArrayOf(
                0.1529536f, 0.36980784f,
                0.84704643f, 0.3496779f,
                0.84704643f, 0.6503221f,
                0.1529536f, 0.63019216f
            )
        }

    override suspend fun finish(fraud: Boolean?, details: Map<String, String>, bitmapBase64: String?) {
        // Stop phase timers.
        stopCardLostGraceMonitor()
        initialPhaseDelayJob?.cancel()
        stagePassBufferJob?.cancel()
        firstRotateHintJob?.cancel()
        finishMaskHoldJob?.cancel()
        stopAnimationReplayTimer()
        // Reset phase + play counter so a retry starts cleanly at P0-PRE.
        _uxPhase.value = UxPhase.P0_PRE
        rotateHintPlayCount = 0

        // The engine is freed only here. stop() leaves it allocated so the report can still be
        // read.
        engineService?.free()
    }
}
