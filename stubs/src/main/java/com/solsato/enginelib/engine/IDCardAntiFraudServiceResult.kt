// Stand-in for the maker's engine library: the per-frame result of the ID card anti-fraud service in the plugin's form.
package com.solsato.enginelib.engine

/**
 * A fresh result is empty; OCRDetectResult starts from one. info.card.color.score is the colour
 * of the card's box (0-255).
 */
class IDCardAntiFraudServiceResult {
    var status: IDCardAntiFraudServiceStatus = IDCardAntiFraudServiceStatus.NoCard
    val info = Info()

    class Info {
        val card = Card()
    }

    class Card {
        val color = Color()
    }

    class Color {
        var score: Float = 0f
    }
}
