/*
 * Fetches the OCR model list from the repository and publishes both the raw response and a
 * filtered item list through LiveData. Models in the CARD_DETECTION or CARD_CLASSIFIER groups are
 * passed to the inherited checkUpdateModel along with the identifier stored in preferences. When
 * it returns an item, that item's modelUrl overwrites the stored identifier. Models in other
 * groups are dropped. checkUpdateModels runs this work in a new MainScope coroutine and reports
 * failures through a callback, while check does the same work as a suspend function.
 */
package com.solsato.lib.ocr

import androidx.lifecycle.MutableLiveData
import com.solsato.lib.common.AbstractAuthMeModelRepoHelper
import com.solsato.lib.common.AuthMeItem
import com.solsato.lib.network.model.ModelList
import com.solsato.lib.ocr.preferences.OCRPreferenceHelper
import com.solsato.lib.ocr.repository.OCRRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class OCRModelRepoHelper(
  val ocrRepo: OCRRepository,
  val prefs: OCRPreferenceHelper,
) : AbstractAuthMeModelRepoHelper() {
  /**
   * The first value is true only when the response's enableManualUpload is true, so a null
   * response posts (false, empty list).
   */
  val ocrModelList: MutableLiveData<Pair<Boolean, List<AuthMeItem>>> = MutableLiveData()
  /**
   * Receives the unfiltered response, including null when the repository returns null.
   */
  val originModelList: MutableLiveData<ModelList?> = MutableLiveData()

  override fun checkUpdateModels(onFailed: (Exception) -> Unit) {
    val scope = MainScope()
    // Any exception thrown in the block, including one from the repository call, is wrapped in a
    // new Exception and handed to onFailed.
    scope.launch(
      CoroutineExceptionHandler { _, throwable ->
        onFailed.invoke(Exception(throwable))
      }
    ) {
      awaitAll(
        async {
          val ocrModels = ocrRepo.ocrModels()
          originModelList.postValue(ocrModels)
          val list = ocrModels?.models?.mapNotNull {
            when (it.groupName) {
              "CARD_DETECTION" -> {
                val currentVer = prefs.cardDetectionEncodeId
                val item = checkUpdateModel(currentVer, it)
                if (item != null) {
                  // Saving the returned modelUrl means the next check compares against it instead
                  // of the older value.
                  prefs.cardDetectionEncodeId = item.item.modelUrl
                }
                item
              }
              "CARD_CLASSIFIER" -> {
                val currentVer = prefs.cardClassifierId
                val item = checkUpdateModel(currentVer, it)
                if (item != null) {
                  prefs.cardClassifierId = item.item.modelUrl
                }
                item
              }
              else -> {
                null
              }
            }
          } ?: emptyList()
          ocrModelList.postValue(Pair((ocrModels?.enableManualUpload == true), list))
        }
      )
    }
  }

  /**
   * Does the same work as checkUpdateModels, but any exception propagates to the caller instead of
   * reaching a callback.
   */
  suspend fun check() {
    val ocrModels = ocrRepo.ocrModels()
    originModelList.postValue(ocrModels)
    val list = ocrModels?.models?.mapNotNull {
      when (it.groupName) {
        "CARD_DETECTION" -> {
          val currentVer = prefs.cardDetectionEncodeId
          val item = checkUpdateModel(currentVer, it)
          if (item != null) {
            prefs.cardDetectionEncodeId = item.item.modelUrl
          }
          item
        }
        "CARD_CLASSIFIER" -> {
          val currentVer = prefs.cardClassifierId
          val item = checkUpdateModel(currentVer, it)
          if (item != null) {
            prefs.cardClassifierId = item.item.modelUrl
          }
          item
        }
        else -> {
          null
        }
      }
    } ?: emptyList()
    ocrModelList.postValue((ocrModels?.enableManualUpload == true) to list)
  }
}
