package com.solsato.lib.ocr.step_flow

/**
 * 防偽流程各項可調整的時序間隔與計數集中於此。
 */
object AntiFraudTimings {

    /** 回饋流程 1 → 2 的緩衝時長 (ms) */
    const val P1_TO_P2_BUFFER_MS = 1000L
    /** 回饋流程 1 → 2 緩衝期間，允許暫時看不到卡片的容忍時長 (ms) */
    const val P1_TO_P2_SIGHTING_TOLERANCE_MS = 1000L

    /** 旋轉提示倒數時長 (ms) */
    const val ROTATE_HINT_COUNTDOWN_MS = 4000L

    /** Demo 動畫與偵測階段之間的間隔 (ms) */
    const val DEFORMATION_ANIMATE_GAP_MS = 4000L

    /** 卡片暫時看不到後，退回回饋流程 1 前的容忍時長 (ms) */
    const val CARD_LOST_GRACE_MS = 3000L

    /** 卡片靠近程度的監測間隔 (ms) */
    const val CARD_APPROACH_MONITOR_INTERVAL_MS = 500L

    /** 「正在掃描」訊息的鎖定時長 (ms)：此期間內不依卡片距離切換訊息 */
    const val OCR_SCAN_MESSAGE_LOCK_MS = 3000L

    /** 完成時遮罩維持不透明的時長 (ms)，之後才開始淡出 */
    const val FINISH_MASK_HOLD_MS = 2000L

    /** 回饋流程 1 動畫開始前的等待間隔 (ms) */
    const val PRE_P1_ALIGN_DELAY_MS = 400L

    /** 回饋流程 1 開始播放前的淡入時長 (ms) */
    const val APPROACH_FADE_IN_MS = 300L
    /** 下一輪回饋流程 1 開始播放前的淡出時長 (ms) */
    const val APPROACH_FADE_OUT_MS = 300L

    /** 暫停期間影像停留的 alpha 值 [0f,1f] */
    const val APPROACH_HOLD_ALPHA = 0.8f

    /** 旋轉提示動畫單輪所需的時間 (ms) */
    const val ROTATE_HINT_CYCLE_MS = 1600L

    /** 旋轉提示動畫的單輪播放次數 */
    const val ROTATE_HINT_CYCLE_REPEATS = 2

    /** 旋轉提示動畫的翻轉角度 (度) */
    const val ROTATE_HINT_ANGLE_DEG = 20f

    /** 翻轉動畫共用的相機距離基準值 */
    const val ROTATE_HINT_CAMERA_DISTANCE_BASE = 1000f
    /** 翻轉動畫的淡出時長 (ms) */
    const val ROTATE_HINT_FADE_OUT_MS = 200L

    /**
     * 根據播放次數決定翻轉方向：
     * 第 1-2 次使用垂直翻轉（UP_DOWN），第 3-4 次使用水平翻轉（LEFT_RIGHT），
     * 依此類推（第 5-6 次又改回 UP_DOWN…）。
     * @param count 第幾次播放（從 1 開始，小於 1 時拋出 IllegalArgumentException）。
     */
    fun rotateDirectionForPlayCount(count: Int): RotateDirection {
        // Without this check, count 0 would give pair 0 through integer truncation and quietly
        // return UP_DOWN.
        require(count >= 1) { "play count must be >= 1, got $count" }
        // Plays are grouped in pairs: counts 1-2 give pair 0, 3-4 give pair 1, and 5-6 give pair
        // 2.
        val pair = (count - 1) / 2
        // Even pairs map to UP_DOWN and odd pairs to LEFT_RIGHT, so count 4 gives LEFT_RIGHT and
        // count 5 gives UP_DOWN.
        return if (pair % 2 == 0) RotateDirection.UP_DOWN else RotateDirection.LEFT_RIGHT
    }

    /** 旋轉方向：上下垂直翻轉 / 左右水平翻轉 */
    enum class RotateDirection { UP_DOWN, LEFT_RIGHT }
}
