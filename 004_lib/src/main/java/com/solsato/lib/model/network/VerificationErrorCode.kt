/*
 * Turns verification error code strings into typed values, each carrying a fixed Chinese
 * explanation meant for display. A caller passes the raw string to the companion's fromCode, which
 * matches it against a fixed list and builds a new instance of the matching subclass. If no entry
 * matches, fromCode builds an Unknown that keeps the raw string. Every subclass passes its own
 * literal to the base constructor, so code on an instance equals the string it was looked up by.
 * description is read through a getter that each shown subclass overrides, and instances share no
 * state.
 */
package com.solsato.lib.model.network

/**
 * 驗證失敗錯誤碼
 *
 * @property code 錯誤碼字串 (例如：IDT004, IDP106)
 */
sealed class VerificationErrorCode(val code: String) {

    /**
     * 取得錯誤碼中文說明
     */
    open val description: String
        get() = "未知錯誤，請洽Acme團隊處理"

    /**
     * Holds the only lookup from a string to a subclass. Every subclass also has a public
     * no-argument constructor (Unknown takes the code), so instances can be built directly without
     * going through this lookup.
     */
    companion object {

        /**
         * 根據錯誤碼字串轉換為 VerificationErrorCode
         *
         * @param code 錯誤碼字串
         * @return 對應的 VerificationErrorCode，若找不到則返回 Unknown
         */
        fun fromCode(code: String): VerificationErrorCode {
            // Matching is exact and case-sensitive, with no trimming. "IDT004" gives IDT004, while
            // "idt004" or "IDT004 " falls to else and gives Unknown carrying that exact text. Only
            // the twenty-one codes listed here map to their classes. Each call creates a fresh
            // object, and the named subclasses are plain classes without equals, so two results
            // for "IDT004" are not equal. Compare results with an is check or by code instead.
            return when (code) {
                "IDT004" -> IDT004()
                "IDT005" -> IDT005()
                "IDT108" -> IDT108()
                "IDT109" -> IDT109()
                "IDT120" -> IDT120()
                "IDT121" -> IDT121()
                "IDT124" -> IDT124()
                "IDT200" -> IDT200()
                "IDT300" -> IDT300()
                "IDT330" -> IDT330()
                "IDT331" -> IDT331()
                "IDT332" -> IDT332()
                "IDT333" -> IDT333()
                "IDT400" -> IDT400()
                "IDT113" -> IDT113()
                "IDE100" -> IDE100()
                "IDE101" -> IDE101()
                "IDEE100" -> IDEE100()
                "IDEE101" -> IDEE101()
                "IDEE200" -> IDEE200()
                "IDEE201" -> IDEE201()
                else -> Unknown(code)
            }
        }
    }

    /** 證件文字欄位辨識服務發生異常：無法辨識證件相片中的文字欄位或辨識階段發生錯誤。 */
    class IDE100 : VerificationErrorCode("IDE100") {
        /**
         * The getter returns the same string literal on every read. The text repeats the class's
         * doc comment word for word, so the two must be edited together to stay in step.
         */
        override val description: String get() = "證件文字欄位辨識服務發生異常：無法辨識證件相片中的文字欄位或辨識階段發生錯誤。"
    }

    /** 後端人臉驗證暨辨識比對服務發生異常：無法取得人臉特徵，進行人臉驗證戓辨識比對階段發生錯誤。 */
    class IDE101 : VerificationErrorCode("IDE101") {
        override val description: String get() = "後端人臉驗證暨辨識比對服務發生異常：無法取得人臉特徵，進行人臉驗證戓辨識比對階段發生錯誤。"
    }

    /** 已通過內部系統判斷，調用外部審核 API 時無回應：嘗試調用 外部審核 API 時發生連線失敗。 */
    class IDEE100 : VerificationErrorCode("IDEE100") {
        /**
         * The four IDEE classes share one pattern in their texts. The first digit after IDEE
         * separates internal checks that passed (1) from those that failed (2). The last digit
         * separates no response (0) from an error response (1). For example, IDEE201 means the
         * internal check failed and the external call returned an error.
         */
        override val description: String get() = "已通過內部系統判斷，調用外部審核 API 時無回應：嘗試調用 外部審核 API 時發生連線失敗。"
    }

    /** 已通過內部系統判斷，調用外部審核 API 時發生錯誤：嘗試調用 外部審核 API 時發生回應異常。 */
    class IDEE101 : VerificationErrorCode("IDEE101") {
        override val description: String get() = "已通過內部系統判斷，調用外部審核 API 時發生錯誤：嘗試調用 外部審核 API 時發生回應異常。"
    }

    /** 未通過內部系統判斷，調用外部審核 API 時無回應：嘗試調用 外部審核 API 時發生連線失敗。 */
    class IDEE200 : VerificationErrorCode("IDEE200") {
        override val description: String get() = "未通過內部系統判斷，調用外部審核 API 時無回應：嘗試調用 外部審核 API 時發生連線失敗。"
    }

    /** 未通過內部系統判斷，調用外部審核 API 時發生錯誤：嘗試調用 外部審核 API 時發生回應異常。 */
    class IDEE201 : VerificationErrorCode("IDEE201") {
        override val description: String get() = "未通過內部系統判斷，調用外部審核 API 時發生錯誤：嘗試調用 外部審核 API 時發生回應異常。"
    }

    /** 活體檢測信心度過低：系統審核活體檢測信心度小於身分驗證條件(KYC Option)配置的通過門檻，請用戶重新進行活體檢測。 */
    class IDT004 : VerificationErrorCode("IDT004") {
        /**
         * IDT004 and IDT005 are the two codes whose texts refer to the pass threshold configured
         * in the KYC Option. Both are reachable through fromCode.
         */
        override val description: String get() = "活體檢測信心度過低：系統審核活體檢測信心度小於身分驗證條件(KYC Option)配置的通過門檻，請用戶重新進行活體檢測。"
    }

    /** 人證比對信心度過低：系統審核人證比對信心度小於身分驗證條件(KYC Option)配置的通過門檻，請用戶重新上傳證件及重新進行活體檢測。 */
    class IDT005 : VerificationErrorCode("IDT005") {
        override val description: String get() = "人證比對信心度過低：系統審核人證比對信心度小於身分驗證條件(KYC Option)配置的通過門檻，請用戶重新上傳證件及重新進行活體檢測。"
    }

    /** 證件文字欄位辨識過程發生錯誤：證件文字欄位辨識服務發生異常，請用戶稍後再試或以有效證件重新操作證件辨識流程。 */
    class IDT108 : VerificationErrorCode("IDT108") {
        override val description: String get() = "證件文字欄位辨識過程發生錯誤：證件文字欄位辨識服務發生異常，請用戶稍後再試或以有效證件重新操作證件辨識流程。"
    }

    /** 證件文字欄位辨識無任何結果：用戶上傳證件的 OCR 文字辨識結果為空，請用戶以有效證件重新操作證件辨識流程。 */
    class IDT109 : VerificationErrorCode("IDT109") {
        override val description: String get() = "證件文字欄位辨識無任何結果：用戶上傳證件的 OCR 文字辨識結果為空，請用戶以有效證件重新操作證件辨識流程。"
    }

    /** 證件防偽辨識失敗：比對由前端防偽引擎提供的防偽數據發現異常，請用戶重新上傳證件。 */
    class IDT113 : VerificationErrorCode("IDT113") {
        override val description: String get() = "證件防偽辨識失敗：比對由前端防偽引擎提供的防偽數據發現異常，請用戶重新上傳證件。"
    }

    /** 證件資訊驗證失敗：透過台灣內政部領補換證件 API 驗證失敗，請用戶重新上傳最新證件。 */
    class IDT115 : VerificationErrorCode("IDT115") {
        /**
         * IDT115 through IDT119 are not among fromCode's branches. Their instances exist only when
         * built directly, and a lookup of "IDT116" yields Unknown("IDT116") with the unknown-code
         * text instead of this one.
         */
        override val description: String get() = "證件資訊驗證失敗：透過台灣內政部領補換證件 API 驗證失敗，請用戶重新上傳最新證件。"
    }

    /** 證件資訊驗證次數已達上限：透過台灣內政部領補換證件 API 驗證時超過存取次數上限，請用戶隔日再重新上傳最新證件。 */
    class IDT116 : VerificationErrorCode("IDT116") {
        override val description: String get() = "證件資訊驗證次數已達上限：透過台灣內政部領補換證件 API 驗證時超過存取次數上限，請用戶隔日再重新上傳最新證件。"
    }

    /** 證件掛失中：透過台灣內政部領補換證件 API 驗證時發現該證件掛失中，請用戶辦理新證件或取消掛失狀態。 */
    class IDT117 : VerificationErrorCode("IDT117") {
        override val description: String get() = "證件掛失中：透過台灣內政部領補換證件 API 驗證時發現該證件掛失中，請用戶辦理新證件或取消掛失狀態。"
    }

    /** 身分證號碼已停止使用：透過台灣內政部領補換證件 API 驗證時發現該身分證號碼已停用，請用戶重新上傳可用證件。 */
    class IDT118 : VerificationErrorCode("IDT118") {
        override val description: String get() = "身分證號碼已停止使用：透過台灣內政部領補換證件 API 驗證時發現該身分證號碼已停用，請用戶重新上傳可用證件。"
    }

    /** 身分證號碼已暫停使用者權限：透過台灣內政部領補換證件 API 驗證時發現該身分證號碼已暫停使用者權限，請用戶重新上傳可用證件或洽詢相關單位。 */
    class IDT119 : VerificationErrorCode("IDT119") {
        override val description: String get() = "身分證號碼已暫停使用者權限：透過台灣內政部領補換證件 API 驗證時發現該身分證號碼已暫停使用者權限，請用戶重新上傳可用證件或洽詢相關單位。"
    }

    /** 未通過同證件比對：用戶在驗證證件正反面的過程中更換了證件，請用戶使用相同證件重新操作。 */
    class IDT120 : VerificationErrorCode("IDT120") {
        override val description: String get() = "未通過同證件比對：用戶在驗證證件正反面的過程中更換了證件，請用戶使用相同證件重新操作。"
    }

    /** 證件資料不完整：用戶上傳證件的 OCR 文字辨識結果缺少必要欄位，請用戶重新上傳證件。 */
    class IDT121 : VerificationErrorCode("IDT121") {
        override val description: String get() = "證件資料不完整：用戶上傳證件的 OCR 文字辨識結果缺少必要欄位，請用戶重新上傳證件。"
    }

    /** 未通過單證件欄位比對：身分驗證條件(KYC Option)啟用了單證件欄位比對，在比對證件正面身分證號與背面條碼時發現不相符。 */
    class IDT124 : VerificationErrorCode("IDT124") {
        /**
         * IDT124 and IDP200 carry identical description text under different codes. Display text
         * alone therefore cannot show which of the two occurred; branch on code or the subclass
         * instead.
         */
        override val description: String get() = "未通過單證件欄位比對：身分驗證條件(KYC Option)啟用了單證件欄位比對，在比對證件正面身分證號與背面條碼時發現不相符。"
    }

    /** 活體檢測失敗：未能取得前端活體辨識引擎提供的活體檢測信心度，請用戶重新進行活體檢測。 */
    class IDT200 : VerificationErrorCode("IDT200") {
        override val description: String get() = "活體檢測失敗：未能取得前端活體辨識引擎提供的活體檢測信心度，請用戶重新進行活體檢測。"
    }

    /** 人臉比對失敗：未能取得後端人臉特徵比對引擎提供的人證比對信心度，請用戶重新上傳證件及重新進行活體檢測。 */
    class IDT300 : VerificationErrorCode("IDT300") {
        override val description: String get() = "人臉比對失敗：未能取得後端人臉特徵比對引擎提供的人證比對信心度，請用戶重新上傳證件及重新進行活體檢測。"
    }

    /** 人臉比對來源的圖像無法辨識出人臉特徵：人臉比對來源的圖像無法辨識出人臉特徵，請用戶重新進行活體檢測。 */
    class IDT330 : VerificationErrorCode("IDT330") {
        override val description: String get() = "人臉比對來源的圖像無法辨識出人臉特徵：人臉比對來源的圖像無法辨識出人臉特徵，請用戶重新進行活體檢測。"
    }

    /** 找不到人臉比對目標之身分驗證條件：找不到或未指定人臉比對目標的身分驗證條件(KYC Option)。 */
    class IDT331 : VerificationErrorCode("IDT331") {
        override val description: String get() = "找不到人臉比對目標之身分驗證條件：找不到或未指定人臉比對目標的身分驗證條件(KYC Option)。"
    }

    /** 找不到人臉比對目標之已審核活體事件：找不到符合人臉比對目標的身分驗證條件(KYC Option)及相同客戶識別碼之最新且已審核通過的活體事件。 */
    class IDT332 : VerificationErrorCode("IDT332") {
        override val description: String get() = "找不到人臉比對目標之已審核活體事件：找不到符合人臉比對目標的身分驗證條件(KYC Option)及相同客戶識別碼之最新且已審核通過的活體事件。"
    }

    /** 人臉比對目標的圖像無法辨識出人臉特徵：人臉比對目標的圖像無法辨識出人臉特徵。 */
    class IDT333 : VerificationErrorCode("IDT333") {
        override val description: String get() = "人臉比對目標的圖像無法辨識出人臉特徵：人臉比對目標的圖像無法辨識出人臉特徵。"
    }

    /** 未通過外部自定義審核。 */
    class IDT400 : VerificationErrorCode("IDT400") {
        /**
         * IDT400 holds nothing but its code, so its text cannot report which external check failed
         * or why.
         */
        override val description: String get() = "未通過外部自定義審核。"
    }

    /** 強制待審核：身分驗證條件(KYC Option)要求證件上傳需要人工審核。 */
    class IDP100 : VerificationErrorCode("IDP100") {
        /**
         * None of the IDP classes from here down to IDP200 is reachable through fromCode. Passing
         * "IDP100" there returns Unknown("IDP100").
         */
        override val description: String get() = "強制待審核：身分驗證條件(KYC Option)要求證件上傳需要人工審核。"
    }

    /** 證件內容異動：使用者在確認證件 OCR 文件辨識結果時有修改欄位值。 */
    class IDP101 : VerificationErrorCode("IDP101") {
        override val description: String get() = "證件內容異動：使用者在確認證件 OCR 文件辨識結果時有修改欄位值。"
    }

    /** 證件比對發生錯誤：身分驗證條件(KYC Option)啟用了證件防偽辨識，比對防偽證件與 OCR 證件是否為相同證件時發現不相符。 */
    class IDP102 : VerificationErrorCode("IDP102") {
        override val description: String get() = "證件比對發生錯誤：身分驗證條件(KYC Option)啟用了證件防偽辨識，比對防偽證件與 OCR 證件是否為相同證件時發現不相符。"
    }

    /** 證件資訊驗證發生錯誤：身分驗證條件(KYC Option)啟用了證件資訊驗證，但是在嘗試透過台灣內政部領補換證件 API 驗證證件資訊時發生錯誤。 */
    class IDP103 : VerificationErrorCode("IDP103") {
        override val description: String get() = "證件資訊驗證發生錯誤：身分驗證條件(KYC Option)啟用了證件資訊驗證，但是在嘗試透過台灣內政部領補換證件 API 驗證證件資訊時發生錯誤。"
    }

    /** 防偽辨識發生錯誤：身分驗證條件(KYC Option)啟用了證件防偽辨識，但是在驗證證件防偽資訊時發生錯誤。 */
    class IDP104 : VerificationErrorCode("IDP104") {
        override val description: String get() = "防偽辨識發生錯誤：身分驗證條件(KYC Option)啟用了證件防偽辨識，但是在驗證證件防偽資訊時發生錯誤。"
    }

    /** 相片完整性比對發生錯誤：比對證件照片的色彩解析度及是否為支援的證件類型時發現不符合完整性要求。 */
    class IDP106 : VerificationErrorCode("IDP106") {
        override val description: String get() = "相片完整性比對發生錯誤：比對證件照片的色彩解析度及是否為支援的證件類型時發現不符合完整性要求。"
    }

    /** 數位影像真實性比對發生錯誤：比對證件照片發現有被數位修改跡或沒有人臉特徵。 */
    class IDP107 : VerificationErrorCode("IDP107") {
        /**
         * Like every named class here, IDP107 keeps no data from the response besides the code it
         * passes up.
         */
        override val description: String get() = "數位影像真實性比對發生錯誤：比對證件照片發現有被數位修改跡或沒有人臉特徵。"
    }

    /** 證件相片 OCR 文字辨識發生錯誤：無法透過 OCR 引擎辨識證件相片中的文字欄位或辨識階段發生錯誤。 */
    class IDP108 : VerificationErrorCode("IDP108") {
        override val description: String get() = "證件相片 OCR 文字辨識發生錯誤：無法透過 OCR 引擎辨識證件相片中的文字欄位或辨識階段發生錯誤。"
    }

    /** 未通過單證件欄位比對：身分驗證條件(KYC Option)啟用了單證件欄位比對，在比對證件正面身分證號與背面條碼時發現不相符。 */
    class IDP200 : VerificationErrorCode("IDP200") {
        override val description: String get() = "未通過單證件欄位比對：身分驗證條件(KYC Option)啟用了單證件欄位比對，在比對證件正面身分證號與背面條碼時發現不相符。"
    }

    /**
     * Unknown is what fromCode's else branch returns. As a data class it compares and hashes by
     * errorCode, so Unknown("X1") equals another Unknown("X1"), unlike the named classes above.
     * errorCode is the same string that is also stored as code.
     */
    data class Unknown(val errorCode: String) : VerificationErrorCode(errorCode) {
        /**
         * Unlike the base class's default text, this message embeds the unmatched code. For
         * example, Unknown("IDX999") shows IDX999 inside the message. The template is rebuilt on
         * every read, and an empty errorCode leaves a gap where the code would be.
         */
        override val description: String get() = "未知錯誤碼 $errorCode，請洽 Acme 團隊處理"
    }
}
