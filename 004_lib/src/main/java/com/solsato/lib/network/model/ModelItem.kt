/*
 * Describes one model: group, optional input shape, URL, version and name.
 */
package com.solsato.lib.network.model

class ModelItem(val groupName: String, val inputShape: List<Int>?, val modelUrl: String, val version: String, val model: String) {
}
