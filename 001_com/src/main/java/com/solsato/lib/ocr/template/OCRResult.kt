/*
 * OCRResult holds the fields read from one scanned document, lets the caller correct them, and
 * sends the confirmed values to the OCR repository. At construction `data` is copied into
 * `confirmMap`, and set() writes into that copy, also mirroring passport-style keys into
 * `finalResult`. confirm() sends either `finalResult` (passport) or the normalized `confirmMap`,
 * stores the returned `modifiedData` and then clears the shared OCRImageCache. The image getters
 * read that cache on each access, so images must be read before confirm() succeeds, and edits must
 * be made before confirm() is called.
 */
package com.solsato.lib.ocr.template

import android.graphics.Bitmap
import android.os.Parcelable

import com.solsato.common.AuthMeCrypt
import com.solsato.enginelib.engine.MRZField
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.ocr.OCRImageCache
import com.solsato.lib.ocr.OCRImageCacheType
import com.solsato.lib.ocr.data.api.request.ConfirmScanBody
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.repository.ConfirmScanResponse
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.repository.ModifiedData
import com.solsato.lib.ocr.repository.OCRFrameworkMode
import com.solsato.lib.utils.CameraExt
import com.google.gson.Gson

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * OCR 掃描結果
 *
 * @property type ScanType
 */
@Parcelize
class OCRResult(
    val type: ScanType,
    var data: MutableMap<String, String>,
    var modifiedData: Map<String, ModifiedData>? = null,
    val scanId: String,
    val finalResult: MRZField? = null,
    val mode: OCRFrameworkMode = OCRFrameworkMode.Online,
    val pluginResult: AuthMeResult? = null,
    val confirmed: Boolean = false,
    var uiResultData: List<Field>? = null,
) : Parcelable,
    AuthMeResult.OCRSuccess {

    /**
     * Each map gives a position, counting up from 0, for each field key of one document type; the
     * keys come from the DataType of the matching result class, and a key absent from a map has no
     * position in it.
     */
    companion object {
        val resultSortTWID = mapOf(
            0 to TWIDResult.DataType.fullName.key,
            1 to TWIDResult.DataType.gender.key,
            2 to TWIDResult.DataType.birthDate.key,
            3 to TWIDResult.DataType.idNumber.key,
            4 to TWIDResult.DataType.issueDate.key,
            5 to TWIDResult.DataType.issueCity.key,
            6 to TWIDResult.DataType.issueReason.key,
            7 to TWIDResult.DataType.father.key,
            8 to TWIDResult.DataType.mother.key,
            9 to TWIDResult.DataType.spouse.key,
            10 to TWIDResult.DataType.militaryService.key,
            11 to TWIDResult.DataType.placeOfBirth.key,
            12 to TWIDResult.DataType.nationality.key,
            13 to TWIDResult.DataType.serialNumber.key,
            14 to TWIDResult.DataType.address.key
        )
        val resultSortJPMyNumberCard = mapOf(
            0 to JPMyNumberCardResult.DataType.fullName.key,
            1 to JPMyNumberCardResult.DataType.address.key,
            2 to JPMyNumberCardResult.DataType.gender.key,
            3 to JPMyNumberCardResult.DataType.dateOfBirth.key,
            4 to JPMyNumberCardResult.DataType.expiryDate.key,
            5 to JPMyNumberCardResult.DataType.issuingOrganization.key,
            6 to JPMyNumberCardResult.DataType.addressUpdated.key,
            7 to JPMyNumberCardResult.DataType.cardNumber.key,
            8 to JPMyNumberCardResult.DataType.security.key,
            9 to JPMyNumberCardResult.DataType.age.key,
            10 to JPMyNumberCardResult.DataType.documentType.key,
            11 to JPMyNumberCardResult.DataType.issueCountry.key
        )
        val resultSortDriverLicense = mapOf(
            0 to TWDriverLicenseResult.DataType.fullName.key,
            1 to TWDriverLicenseResult.DataType.gender.key,
            2 to TWDriverLicenseResult.DataType.birth.key,
            3 to TWDriverLicenseResult.DataType.idNumber.key,
            4 to TWDriverLicenseResult.DataType.issue.key,
            5 to TWDriverLicenseResult.DataType.expiry.key,
            6 to TWDriverLicenseResult.DataType.controlNo.key,
            7 to TWDriverLicenseResult.DataType.type.key,
            8 to TWDriverLicenseResult.DataType.condition.key,
            9 to TWDriverLicenseResult.DataType.nationality.key,
            10 to TWDriverLicenseResult.DataType.address.key
        )
        val resultSortJPDriverLicense = mapOf(
            0 to JPDriverLicenseResult.DataType.fullName.key,
            1 to JPDriverLicenseResult.DataType.dateOfBirth.key,
            2 to JPDriverLicenseResult.DataType.address.key,
            3 to JPDriverLicenseResult.DataType.dateOfIssue.key,
            4 to JPDriverLicenseResult.DataType.expiryDate.key,
            5 to JPDriverLicenseResult.DataType.conditions.key,
            6 to JPDriverLicenseResult.DataType.goodDriver.key,
            7 to JPDriverLicenseResult.DataType.documentNumber.key,
            8 to JPDriverLicenseResult.DataType.remarks.key,
            9 to JPDriverLicenseResult.DataType.age.key,
            10 to JPDriverLicenseResult.DataType.documentType.key,
            11 to JPDriverLicenseResult.DataType.issueCountry.key
        )
        /**
         * Health cards have only four positioned fields, 0 to 3.
         */
        val resultSortHealth = mapOf(
            0 to TwHealthResult.DataType.fullName.key,
            1 to TwHealthResult.DataType.idNumber.key,
            2 to TwHealthResult.DataType.birthDate.key,
            3 to TwHealthResult.DataType.documentNumber.key
        )
        val resultSortPassport = mapOf(
            0 to PassportResult.DataType.surname.key,
            1 to PassportResult.DataType.givenName.key,
            2 to PassportResult.DataType.sex.key,
            3 to PassportResult.DataType.personalNumber.key,
            4 to PassportResult.DataType.birthDate.key,
            5 to PassportResult.DataType.country.key,
            6 to PassportResult.DataType.documentNumber.key,
            7 to PassportResult.DataType.documentType.key,
            8 to PassportResult.DataType.nationality.key,
            9 to PassportResult.DataType.expiryDate.key
        )
        val resultSortResidentCard = mapOf(
            0 to ResidentCardResult.DataType.surname.key,
            1 to ResidentCardResult.DataType.givenName.key,
            2 to ResidentCardResult.DataType.sex.key,
            3 to ResidentCardResult.DataType.personalNumber.key,
            4 to ResidentCardResult.DataType.birthDate.key,
            5 to ResidentCardResult.DataType.country.key,
            6 to ResidentCardResult.DataType.documentNumber.key,
            7 to ResidentCardResult.DataType.documentType.key,
            8 to ResidentCardResult.DataType.nationality.key,
            9 to ResidentCardResult.DataType.expiryDate.key
        )
        /**
         * Like the other maps, this one ends at the highest index, here 14, giving 15 fields.
         */
        val resultSortJPResidentCard = mapOf(
            0 to JPResidentCardResult.DataType.documentNumber.key,
            1 to JPResidentCardResult.DataType.personalName.key,
            2 to JPResidentCardResult.DataType.birthDate.key,
            3 to JPResidentCardResult.DataType.gender.key,
            4 to JPResidentCardResult.DataType.nationality.key,
            5 to JPResidentCardResult.DataType.address.key,
            6 to JPResidentCardResult.DataType.status.key,
            7 to JPResidentCardResult.DataType.workRestrictions.key,
            8 to JPResidentCardResult.DataType.periodOfStay.key,
            9 to JPResidentCardResult.DataType.permissionType.key,
            10 to JPResidentCardResult.DataType.permissionDate.key,
            11 to JPResidentCardResult.DataType.dateOfIssue.key,
            12 to JPResidentCardResult.DataType.expiryDate.key,
            13 to JPResidentCardResult.DataType.addressUpdated.key,
            14 to JPResidentCardResult.DataType.permissionActivities.key,
        )
    }


    // 確認結果
    @IgnoredOnParcel
    val confirmMap = data.toMutableMap()

    /**
     * Like confirmMap, this is not written to a Parcel: a copy recreated from a Parcel rebuilds
     * confirmMap from `data`, which drops values written by set(), and gets a new repository from
     * the parcelled `mode`.
     */
    @IgnoredOnParcel
    private val ocrRepository: IOCRRepository = mode.createRepository()

    /**
     * OCRImageCache is shared, not owned by this result, so this also removes images that other
     * readers of the cache would see.
     */
    private fun clearMemoryCache() {
        // 清除快取
        OCRImageCache.clear()
    }

    /**
     * 確認 OCR 資料正確，進行後續流程
     *
     * @param scanId String 流水號
     * @param details Any 確認結果
     */
    private suspend fun confirmScan(scanId: String, details: Any) {
        // Any failure, from encryption or either repository call, is printed and thrown on, so
        // modifiedData keeps its previous value and confirm() stops before it clears the image cache.
        runCatching {
            // `details` is the MRZField on the passport path and the edited map otherwise, so the
            // body's shape depends on which branch of confirm() called this.
            val body = ConfirmScanBody(scanId, details)
            // When encryption is on, the whole body is serialized to JSON with Gson and encrypted
            // as one string; scanId is also passed alongside it in plain form.
            val response = if (AuthMeCrypt.ocrShouldEncrypt) {
                ocrRepository.confirmScanEncrypted(scanId, AuthMeCrypt().encrypt(Gson().toJson(body)))
            } else {
                ocrRepository.confirmScan(body)
            }
            // A successful call replaces any earlier modifiedData instead of merging with it.
            modifiedData = convertToModifiedDataMap(response)
        }.onFailure {
            it.printStackTrace()
        }.getOrThrow()
    }

    /**
     * 將ConfirmScanResponse轉換為Map<String, ModifiedData>
     *
     * @param response 原始回應物件
     * @return 轉換後的Map，鍵值為fieldName
     */
    private fun convertToModifiedDataMap(response: ConfirmScanResponse?): Map<String, ModifiedData> {
        // A null response or a null list yields an empty map, so after a successful confirm
        // modifiedData is empty, not null.
        val modifiedDataList = response?.modifiedData ?: return emptyMap()
        // Entries are keyed by fieldName; if two entries share a fieldName, the later one wins.
        return modifiedDataList.associateBy { it.fieldName }
    }

    /**
     * Each access decodes the cached image again, so repeated reads cost a decode each time and
     * reflect whatever the shared cache holds at that moment.
     */
    val frontImage: Bitmap?
        get() {
            val image = OCRImageCache.get(OCRImageCacheType.FRONT)
            return CameraExt.rotateAndDecodeBase64(image)
        }
    val backImage: Bitmap?
        get() {
            val image = OCRImageCache.get(OCRImageCacheType.BACK)
            return CameraExt.rotateAndDecodeBase64(image)
        }

    val frontCropImage: Bitmap?
        get() {
            val image = OCRImageCache.get(OCRImageCacheType.FRONT_CROP)
            return CameraExt.rotateAndDecodeBase64(image)
        }
    val backCropImage: Bitmap?
        get() {
            val image = OCRImageCache.get(OCRImageCacheType.BACK_CROP)
            return CameraExt.rotateAndDecodeBase64(image)
        }

    /**
     * 確認 OCR 資料正確，進行後續流程
     *
     */
    suspend fun confirm() {
        // The passport path sends the MRZField that set() has been updating, so the date and
        // gender rewriting below does not apply to it.
        if (type == ScanType.Passport && finalResult != null) {
            confirmScan(scanId, finalResult)
        } else {
            // 處理日期格式
            confirmMap.forEach { (key, value) ->
                if (key.contains("date", ignoreCase = true)) {
                    // Any key holding "date" in any case, such as "expiryDate". For example,
                    // "2020/01/02" becomes "2020-01-02".
                    confirmMap[key] = value.replace("/", "-")
                }
                // This match is case-sensitive, unlike the date check; for example a "gender"
                // value of "男" becomes "male". Assigning to keys that already exist does not
                // change the map's structure, so writing while iterating with forEach is allowed
                // here.
                if (key.contains("gender")) {
                    confirmMap[key] = value.replace("男", "male").replace("女", "female")
                }
            }

            // confirmMap holds data with the values written through set().
            confirmScan(scanId, confirmMap)
        }
        // This runs only when confirmScan returns normally. confirmMap keeps its rewritten values,
        // so a second confirm() sends values that are already normalized.
        clearMemoryCache()
    }

    /**
     * 設定 OCR 的值
     *
     * @param key String
     * @param value String
     */
    fun set(key: String, value: String) {
        // For Passport and TWN_ResidentCard with a finalResult, keys that match a PassportResult
        // key also update the MRZField, and other keys reach only confirmMap. confirm() sends the
        // MRZField only for Passport, so resident card edits are sent through confirmMap.
        if (type == ScanType.Passport || type == ScanType.TWN_ResidentCard) {
            if (finalResult != null) {
                when (key) {
                    PassportResult.DataType.surname.key -> {
                        finalResult.surname = value
                    }

                    PassportResult.DataType.givenName.key -> {
                        finalResult.givenName = value
                    }

                    PassportResult.DataType.birthDate.key -> {
                        finalResult.birthDate = value
                    }

                    PassportResult.DataType.expiryDate.key -> {
                        finalResult.expiryDate = value
                    }

                    PassportResult.DataType.country.key -> {
                        finalResult.country = value
                    }

                    PassportResult.DataType.documentNumber.key -> {
                        finalResult.documentNumber = value
                    }

                    PassportResult.DataType.documentType.key -> {
                        finalResult.documentType = value
                    }

                    PassportResult.DataType.sex.key -> {
                        finalResult.sex = value
                    }

                    PassportResult.DataType.nationality.key -> {
                        finalResult.nationality = value
                    }

                    PassportResult.DataType.personalNumber.key -> {
                        finalResult.personalNumber = value
                    }
                }
            }
        }
        // Every key is written here, including ones that were not in the original data, so a new
        // key becomes a new entry sent on the non-passport path.
        confirmMap[key] = value
    }

    /**
     * 0 means the parcelled contents contain no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
