/*
 * Holds the models, a manual-upload flag, the fraud retry count and a fraud timeout.
 */
package com.solsato.lib.network.model

class ModelList(val models: List<ModelItem>, val enableManualUpload: Boolean, val fraudRetryTimes: Int = 0, val fraudTimeout: Int = 3) {
}
