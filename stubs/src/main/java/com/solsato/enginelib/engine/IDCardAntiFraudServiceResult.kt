// Stand-in for the maker's engine library: the per-frame result of the ID card anti-fraud service.
package com.solsato.enginelib.engine

/**
 * A fresh result is empty; OCRDetectResult starts from one.
 */
class IDCardAntiFraudServiceResult
