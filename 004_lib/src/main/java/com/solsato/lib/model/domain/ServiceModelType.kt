/*
 * A closed set of model kinds: four singletons, plus NONE, the only case that carries data, a list
 * of ModelVersion values.
 */
package com.solsato.lib.model.domain

import com.solsato.enginelib.engine.ModelVersion

sealed class ServiceModelType {
    object FAS : ServiceModelType()
    object MRZ : ServiceModelType()
    object OCR : ServiceModelType()
    object IdCardAntiFraud : ServiceModelType()
    class  NONE(val list: List<ModelVersion>) : ServiceModelType()
}
