/*
 * Lists the card-turn animation states; each of the four single-direction turns is deprecated in
 * favour of a combined state, leaving TURN_UP_DOWN, TURN_LEFT_RIGHT and STOP.
 */
package com.solsato.lib.ocr.step_flow

enum class AnimationState {
    @Deprecated(message = "Use TURN_UP_DOWN", replaceWith = ReplaceWith("TURN_UP_DOWN"))
    TURN_LEFT,
    @Deprecated(message = "Use TURN_LEFT_RIGHT", replaceWith = ReplaceWith("TURN_LEFT_RIGHT"))
    TURN_RIGHT,
    @Deprecated(message = "Use TURN_UP_DOWN", replaceWith = ReplaceWith("TURN_UP_DOWN"))
    TURN_UP,
    @Deprecated(message = "Use TURN_UP_DOWN", replaceWith = ReplaceWith("TURN_UP_DOWN"))
    TURN_DOWN,

    TURN_UP_DOWN,
    TURN_LEFT_RIGHT,
    STOP
}
