// Stand-in for the maker's engine library: a model name with the major version an engine needs.
package com.solsato.enginelib.engine

/**
 * A data class, so toString is stable ("ModelVersion(name=ocr00, majorVersion=1)"); the model
 * repository uses it as a preference key.
 */
data class ModelVersion(
    val name: String,
    val majorVersion: Int
)
